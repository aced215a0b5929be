// Stand-in for the unserved banner 1.4.10 (com.youth.banner): told which page was tapped.
package com.youth.banner.listener;

public interface OnBannerListener {

    void OnBannerClick(int position);
}
