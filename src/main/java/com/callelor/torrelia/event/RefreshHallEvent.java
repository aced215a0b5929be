package com.callelor.torrelia.event;

//刷新任务大厅
public class RefreshHallEvent {
}
