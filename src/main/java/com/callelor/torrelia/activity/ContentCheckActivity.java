/*
 * Hosts ContentCheckFragment and hands it the image list received in the pdtSplImages intent
 * extra. The fragment is added only on first creation. After recreation, the fragment manager
 * restores the existing instance with its arguments, so adding it again would stack a duplicate.
 */
package com.callelor.torrelia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.callelor.torrelia.R;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.fragment.ContentCheckFragment;
import com.alvolio.android.open.base.BaseActivity;

import java.io.Serializable;
import java.util.List;

public class ContentCheckActivity extends BaseActivity{


    private List<Task.TaskModel.PdtSplImages> pdtSplImages;

    @Override
    public int getLayoutId() {
        return R.layout.activity_content_check;
    }

    @Override
    public void initEvent() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void initView(Bundle savedInstanceState, View self) {
        Intent intent=getIntent();
        // Unchecked cast. If the extra is absent, the field is null and the fragment receives a
        // null argument.
        pdtSplImages=(List<Task.TaskModel.PdtSplImages>)intent.getSerializableExtra("pdtSplImages");
        if (savedInstanceState != null) return;
        ContentCheckFragment homeFragment=ContentCheckFragment.newInstance();
        Bundle bundle=new Bundle();
        bundle.putSerializable("pdtSplImages", (Serializable) pdtSplImages);
        homeFragment.setArguments(bundle);
        FragmentManager fm=getSupportFragmentManager();
        FragmentTransaction transaction=fm.beginTransaction();
        transaction.add(R.id.main_container,homeFragment);
        transaction.commit();
    }



}
