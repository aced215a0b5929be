/*
 * Shows the user's tasks as numbered markers on a Baidu map, grouped by their coordinates.
 * initView reads the "from" extra, which decides whether initData takes its filters from
 * MyTaskParams or TaskHallParams. If the shared Location coordinates are both nonzero, initData
 * requests up to 500 tasks, centres the map there and creates a LocationHelper. onStart then runs
 * a single location fix whose listener sets the my-location dot and stops the service. When the
 * response arrives, setData groups the tasks by position into taskGroups and adds one marker per
 * group; tapping a marker opens a popup listing that group's tasks.
 */
package com.callelor.torrelia.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.Role;
import com.callelor.torrelia.popup.MapAddressPopup;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.common.MyTaskParams;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.TaskHallParams;
import com.callelor.torrelia.common.TaskParams;
import com.callelor.torrelia.common.TaskType;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.util.Logger;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.service.LocationHelper;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.base.Request;
import com.lzy.okgo.request.GetRequest;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.LogUtils;
import com.alvolio.android.open.tool.ToastUtils;
import com.alvolio.android.open.widget.EmptyLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NearTaskActivity extends BaseActivity {
    private MapView mapView;
    private BaiduMap baiduMap;
    private EmptyLayout emptyLayout;

    private LocationHelper locationService;
    private TaskParams taskParams;
    /**
     * Maps a "longitude&latitude" string to every task at that position; setData clears and
     * refills it on each response.
     */
    private HashMap<String, ArrayList<Task.TaskModel>> taskGroups = new HashMap<>();
    /**
     * TaskType value taken from the "from" extra; any value other than TaskType.MY_TASK selects
     * the task-hall filters.
     */
    private int fromSource;

    @Override
    public int getLayoutId() {
        return R.layout.activity_near_task;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        // Falls back to TaskType.MY_TASK when the extra is absent.
        fromSource = getIntent().getIntExtra("from", TaskType.MY_TASK);
        mapView = contentView.findViewById(R.id.map_view);
        baiduMap = mapView.getMap();
        emptyLayout = contentView.findViewById(R.id.empty_layout);
    }

    @Override
    public void initEvent() {
        // Every callback below is empty, so panning or zooming never triggers another fetch; tasks
        // are loaded only from initData.
        BaiduMap.OnMapStatusChangeListener mapStatusChangeListener = new BaiduMap.OnMapStatusChangeListener() {
            /**
             * 地图状态变化开始时的回调函数
             * @param mapStatus 地图状态改变开始时的地图状态
             */
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {

            }

            /**
             * 地图状态变化开始时的回调函数
             * @param mapStatus 地图状态改变开始时的地图状态
             * @param i 地图状态改变的原因
             */
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

            }

            /**
             * 地图状态改变时的回调函数
             * @param mapStatus 当前的地图状态
             */
            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }

            /**
             * 地图状态改变结束时的回调函数
             * @param mapStatus 地图状态改变结束后的地图状态
             */
            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {

            }
        };
        if (baiduMap != null) {
            baiduMap.setOnMapStatusChangeListener(mapStatusChangeListener);
        }
    }

    @Override
    public void initData() {
        // Only this choice of parameter source depends on fromSource; everything after it runs the
        // same way for both screens.
        if (fromSource == TaskType.MY_TASK) {
            taskParams = MyTaskParams.get();
        } else {
            taskParams = TaskHallParams.get();
        }

        // The loading overlay is removed by the delayed hide below, not by the request callbacks.
        emptyLayout.show(EmptyLayout.NETWORK_LOADING);
        // 定位
        if (Location.latitude != 0 && Location.longitude != 0) {
            // Reached only when both stored coordinates are nonzero; a zero in either, as the
            // location listener writes after a failed fix, skips the fetch, the map move and the
            // location service, and only shows a toast.
            loadTasks();
            LatLng latLng = new LatLng(Location.latitude, Location.longitude);
            //设置缩放中心点；缩放比例；
            MapStatus.Builder statusBuilder = new MapStatus.Builder();
            // Zoom 18 frames the streets around the stored position, where nearby task markers
            // will appear.
            statusBuilder.target(latLng).zoom(18.0f);
            if (baiduMap != null) {
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(statusBuilder.build()));
            }

            LatLng ll1 = new LatLng(Location.latitude, Location.longitude);
            BitmapDescriptor bd1 = BitmapDescriptorFactory.fromResource(R.drawable.ic_current_location);
            OverlayOptions ooC1 = new MarkerOptions().position(ll1).icon(bd1);

            //设置地图显示定位信息
            if (baiduMap != null) {
                // Turns on the my-location layer; the dot itself appears only after the listener
                // passes a MyLocationData to setMyLocationData.
                baiduMap.setMyLocationEnabled(true);
            }
            //初始化定位服务
            initLocationService();
        } else {
            ToastUtils.showLong("获取当前位置失败");
        }

        // Hides the overlay after 800 ms whether or not the asynchronous request has answered,
        // because no request callback touches emptyLayout.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                emptyLayout.hide();
            }
        }, 800);

    }

    /**
     * Builds one GET request from taskParams and the user's role, and hands a successful non-empty
     * list to setData.
     */
    private void loadTasks() {
        // Maps the sentinel values to null: status -1 and type 0 mean no filter. taskOrderBy is
        // computed the same way but is not added to the request.
        String taskStatus = taskParams.getStatus() == -1 ? null : String.valueOf(taskParams.getStatus());
        String taskOrderBy = taskParams.getOrderBy() == 0 ? null : String.valueOf(taskParams.getOrderBy());
        String taskType = taskParams.getType() == 0 ? null : String.valueOf(taskParams.getType());
        // Writes page 1 and page size 500 into the taskParams object itself, so a single request
        // returns up to 500 tasks and no later page is fetched.
        taskParams.setPage(1);
        taskParams.setPageSize(500);
        LogUtils.log(taskParams.toString());

        String url = Constants.taskUrl;
        int role = UserCache.role(mContext);
        // MAINTENANCESUPERVISOR and REPAIRMAN request Constants.fixUrl; every other role,
        // including unknown ones, requests Constants.taskUrl.
        switch (role) {
            case Role.REVIEW:
                url = Constants.taskUrl;
                break;
            case Role.DISTRIBUTION:
                url = Constants.taskUrl;
                break;
            case Role.MONITORING:
                url = Constants.taskUrl;
                break;
            case Role.MAINTENANCESUPERVISOR:
                url = Constants.fixUrl;
                break;
            case Role.REPAIRMAN:
                url = Constants.fixUrl;
                break;
            default:
                url = Constants.taskUrl;
                break;
        }

        // The tag is mContext so the request can be cancelled by that tag, and the token from
        // UserCache goes in the "auth-token" header.
        GetRequest request = OkGo.get(url)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("type", taskType)
                .params("status", taskStatus)
                .params("page", taskParams.getPage())
                .params("pageSize", taskParams.getPageSize());

        request.execute(new NewsCallback<AMBaseDto<Task>>() {
            @Override
            public void onStart(Request<AMBaseDto<Task>, ? extends Request> request) {
                super.onStart(request);
            }

            @Override
            public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Task>> response) {
                // A body code of 1 means success; a total of 0 skips setData, so no task markers
                // are drawn, and any other code shows the server's msg.
                if (response.body().code == 1) {
                    Task task = response.body().data;
                    if (task.getTotal() > 0)
                        setData(task.getList());
                } else {
                    ToastUtils.showLong(response.body().msg);
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<AMBaseDto<Task>> response) {
                super.onError(response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });

    }

    /**
     * Regroups the tasks by exact coordinates, sets the marker click handler, then adds one marker
     * per group.
     */
    private void setData(List<Task.TaskModel> taskModels) {
        taskGroups.clear();
        for (Task.TaskModel taskModel : taskModels) {
            // For example, two tasks at longitude 120.1 and latitude 30.2 both use the key
            // "120.1&30.2" and end up in one list.
            ArrayList<Task.TaskModel> values = taskGroups.get(taskModel.getLongitude() + "&" + taskModel.getLatitude());
            if (values == null) {
                values = new ArrayList<Task.TaskModel>();
                values.add(taskModel);
            } else {
                values.add(taskModel);
            }
            // Putting the list back is needed for a new list and harmless for an existing one,
            // since it is the same list object.
            taskGroups.put(taskModel.getLongitude() + "&" + taskModel.getLatitude(), values);
        }

        // 设置地图上marker点击事件
        if (baiduMap != null) {
            // Registered again on each setData call, replacing the previous listener.
            baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    //获取marker中携带的信息
                    Bundle bundle = marker.getExtraInfo();
                    if (bundle != null) {
                        //获取任务详情
                        ArrayList<Task.TaskModel> taskDetails = (ArrayList) bundle.get("taskDetails");
                        //弹出popup
                        MapAddressPopup popup = new MapAddressPopup(mContext, taskDetails);
                        popup.showPopupWindow();
                    }
                    return false;
                }
            });
        }

        // 设置地图上marker
        if (taskGroups != null && taskGroups.size() >0) {
            Iterator<String> iterator = taskGroups.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                ArrayList<Task.TaskModel> value = taskGroups.get(key);
                // Every task in a group shares its key coordinates, so the first one supplies the
                // marker position and locate2.
                Task.TaskModel taskModel = value.get(0);
                TaskCluster taskCluster = new TaskCluster(key, value, taskModel.getLocate2(), new LatLng(taskModel.getLatitude(), taskModel.getLongitude()));
                //设置marker
                View markerView = LayoutInflater.from(NearTaskActivity.this).inflate(R.layout.marker_view, null);
                TextView tv = markerView.findViewById(R.id.tv_number);
                // The marker label is the group size, for example "2" for the two tasks at
                // "120.1&30.2".
                tv.setText("" + taskCluster.getTaskModels().size());
                BitmapDescriptor bd1 = BitmapDescriptorFactory.fromView(markerView);
                Bundle extraInfo = new Bundle();
                // The group list travels with the marker as a Serializable extra so the click
                // handler can rebuild the popup.
                extraInfo.putSerializable("taskDetails", value);

                OverlayOptions ooB = new MarkerOptions().position(taskCluster.getPt()).icon(bd1).extraInfo(extraInfo);
                if( baiduMap != null) {
                    baiduMap.addOverlay(ooB);
                }
            }
        }
    }

    /**
     * Holds one coordinate group; only getTaskModels and getPt are read, for the marker label and
     * position.
     */
    class TaskCluster {
        ArrayList<Task.TaskModel> taskModels;
        private String locate1;
        private String locate2;
        private LatLng latLng;

        public TaskCluster(String locate1, ArrayList<Task.TaskModel> taskModels, String locate2, LatLng latLng) {
            this.locate1 = locate1;
            this.taskModels = taskModels;
            this.locate2 = locate2;
            this.latLng = latLng;
        }

        public ArrayList<Task.TaskModel> getTaskModels() {
            return taskModels;
        }

        public LatLng getPt() {
            return latLng;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // locationService exists only if initData found stored coordinates and called
        // initLocationService.
        if (locationService != null) {
            locationService.addListener(locationListener);
            locationService.start();
            Log.d("test", "开始定位");
            Logger.i("开始定位");
        }
    }

    private void initLocationService() {
        // 定位初始化
        locationService = new LocationHelper(this);
        //设置定位参数
        locationService.setOption(locationService.getDefaultOption());
    }

    /**
     * Handles a single fix: on failure it zeroes the shared coordinates, on success it moves the
     * my-location dot, and in both cases it stops the service. A successful fix does not write the
     * new position back to Location.
     */
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // A server error zeroes both coordinates, so the next initData takes the "获取当前位置失败"
            // branch.
            if (bdLocation != null && bdLocation.getLocType() == BDLocation.TypeServerError) {
                //定位失败了
                Location.longitude = 0;
                Location.latitude = 0;
                Log.d(TAG, "定位失败：" + "  code：" + bdLocation.getLocType());
            } else {
                // Double.MIN_VALUE in either coordinate is treated as an invalid fix, the same as
                // a server error.
                if (bdLocation == null || bdLocation.getLocType() == BDLocation.TypeServerError || bdLocation.getLatitude() == Double.MIN_VALUE || bdLocation.getLongitude() == Double.MIN_VALUE) {
                    Location.longitude = 0;
                    Location.latitude = 0;
                    Log.d(TAG, "定位失败：" + "  code：" + bdLocation.getLocType());
                } else {
                    Log.d(TAG, "定位成功：" + "经度：" + bdLocation.getLongitude() + " 纬度：" + bdLocation.getLatitude() + " code：" + bdLocation.getLocType());
                    //构造坐标数据
                    MyLocationData locData = new MyLocationData
                            .Builder()
                            .accuracy(bdLocation.getRadius())
                            .direction(bdLocation.getDirection()).latitude(bdLocation.getLatitude())
                            .longitude(bdLocation.getLongitude()).build();
                    //设置定位数据
                    if (baiduMap != null)
                        baiduMap.setMyLocationData(locData);
                }
            }
            //停止定位服务
            stopLocationService();
        }
    };

    /**
     * Stops the helper, then detaches the listener so a later onStart registers it only once
     * again.
     */
    private void stopLocationService() {
        if (locationService != null) {
            locationService.stop();
            locationService.removeListener(locationListener);
            Log.d("test", "销毁定位控件");
            Logger.i("销毁定位控件");
        }
    }

    @Override
    protected void onDestroy() {
        // Nulling baiduMap makes the null checks in the request and location callbacks skip the
        // map once the activity is gone.
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
            baiduMap = null;
        }
        super.onDestroy();
    }

}
