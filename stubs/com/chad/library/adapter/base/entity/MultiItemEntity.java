// Stand-in for the unserved BaseRecyclerViewAdapterHelper 2.9.x (support build): an item that tells
// BaseMultiItemQuickAdapter which of its registered layouts to use.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {

    int getItemType();
}
