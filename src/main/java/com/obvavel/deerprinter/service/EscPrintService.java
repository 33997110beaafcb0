/*
 * Runs a foreground service that keeps one CustomBluePort connection to an ESC printer and prints
 * queued orders on a worker thread. Commands arrive as broadcasts. A connect command runs
 * openPortProc on a new thread, a disconnect command closes the port, and a print command parses a
 * JSON PrintTask into orderList. Once the port opens and a status probe answers, CoreThread loops
 * under printerLock and probes each pass. It takes one task only when the printer is connected and
 * no probe failure is pending. Connection state lives in static volatile fields behind the static
 * getters and is published through connect_status_change broadcasts that carry the status and the
 * MAC.
 */
package com.obvavel.deerprinter.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.printer.command.EscCommand;
import com.printer.io.CustomBluePort;
import com.obvavel.deerprinter.R;
import com.obvavel.deerprinter.activity.BluetoothListActivity;
import com.obvavel.deerprinter.activity.MainActivity;
import com.obvavel.deerprinter.model.PrintTask;
import com.obvavel.deerprinter.model.vo.OrderVo;
import com.obvavel.deerprinter.util.ConvertUtil;

import java.util.Date;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EscPrintService extends Service {

    /**
     * Intent action for incoming commands; actionCommandStr carries one of the three codes below,
     * macAddressStr the printer MAC and printTaskStr the task as JSON.
     */
    public static final String action_command = "action_command";
    public static final int    action_command_start_connect = 1;
    public static final int action_command_disconnect = 2;
    public static final int   action_command_print = 3;
    public static final String actionCommandStr = "actionCommand";
    public static final String printTaskStr = "printTask";
    public static String macAddressStr = "macAddress";

    /**
     * Time the current run of fault replies began; null while no fault is pending. A fault is
     * broadcast and notified only after it has lasted accept_error_time_seconds, and then the
     * clock restarts.
     */
    private static volatile Date   startErrorTime = null;
    public static           String connectStatusStr  = "connectStatus";
    /**
     * Result of the last openPort call; cleared when the port is closed.
     */
    private static volatile  boolean    isOpen = false;
    private static volatile  String    macAddress;   //订单打印机mac
    /**
     * Held around every probe and print exchange by both the connect loop and CoreThread, so their
     * writes and reads on bluePort take turns.
     */
    private final Object printerLock = new Object();

    private volatile CustomBluePort        bluePort;
    private volatile CoreThread        coreThread;                                                //打印核心线程
    /**
     * Unbounded, so the receiver's put on the main thread never waits while the printer is slow or
     * away.
     */
    private volatile LinkedBlockingQueue<PrintTask> orderList = new LinkedBlockingQueue<>(); //订单

    //订单打印配置
    private static volatile int     connectFailedTime;                //连续发送查询命令失败的次数
    /**
     * With 4 here, four failed probes in a row close the port; a silent probe waits 10 seconds, so
     * four silent probes take about 40 seconds plus sleeps.
     */
    private static           int     accept_query_failed_times = 4;               //连续N次无响应，就叫做断连
    /**
     * A reported fault must persist this many seconds before it is broadcast and notified; see
     * startErrorTime.
     */
    private static volatile  int     accept_error_time_seconds = 60;
    private static           int     accept_query_status_recv_seconds = 10;       //查询打印机状态命令发出后，接收数据的等待时间
    /**
     * checkFinish polls every 500 ms, so 180 seconds allows up to about 360 reads before it gives
     * up.
     */
    private static           int     accept_query_finish_recv_seconds = 180;       //查询打印完成命令发出后，接收数据的等待时间

    /**
     * The codes are 1, 2, 4 and 5, not a run; translateConnectStatus maps any other value, such as
     * 0 or 3, to 未知.
     */
    public static int connect_status_disconnected = 1; //未连接
    public static int connect_status_connecting = 2; //连接中
    public static int connect_status_connected = 4; //已经连接
    public static int connect_status_error = 5; //打印机故障
    // Declared after the constants: static fields are set in order, so before them it read 0 (未知).
    private static volatile int   now_connect_status = EscPrintService.connect_status_disconnected;

    public static String translateConnectStatus(int status){
        if(connect_status_disconnected == status){
            return  "未连接";
        }else if(connect_status_connecting == status){
            return "连接中";
        }else if(connect_status_connected == status){
            return "已连接";
        }else if(connect_status_error == status){
            return "打印机故障";
        }else{
            return "未知";
        }
    }

    /**
     * These static getters read the volatile state, so any thread can call them without a service
     * instance.
     */
    public static String getMacAddress() {
        return macAddress;
    }

    public static boolean  getIsOpen() {
        return isOpen;
    }

    public static int getNowConnetStatus(){
        return now_connect_status;
    }

    /**
     * Action of outgoing status broadcasts, with extras connectStatusStr (int status) and
     * macAddressStr.
     */
    public static String connect_status_change = "connect_status_change";

    /**
     * Runs on the main thread. A connect is handed to a new thread, a disconnect closes the port
     * on this thread, and a print only enqueues.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both receivers are registered with one filter that lists both actions, so each also
            // gets the other's intents and drops them here.
            if (! action_command.equals(intent.getAction())) {
                return;
            }
            // An absent extra gives -1, which matches no command.
            int isCommand = intent.getIntExtra(actionCommandStr, -1);
            String macAddress = intent.getStringExtra(macAddressStr);

            // A connect without a MAC is ignored.
            if (isCommand == action_command_start_connect && macAddress != null) {
                openPort(macAddress);
            }
            // A disconnect is applied only when its MAC equals the connected one. A disconnect
            // naming another printer is ignored. It closes at once, so a connect sent next
            // cannot be overtaken by it.
            if (isCommand == action_command_disconnect && EscPrintService.macAddress != null && EscPrintService.macAddress.equals(macAddress)) {
                closePortProc(connect_status_disconnected);
            }
            if (isCommand == action_command_print) {
                String str = intent.getStringExtra(printTaskStr);
                // The task travels as a JSON string and is rebuilt here; CoreThread prints it
                // later, not the receiver.
                PrintTask task = JSON.parseObject(str).toJavaObject(PrintTask.class);
                try {
                    orderList.put(task);
                } catch (Exception e) {
                }
            }
        }
    };

    public static final String query_status_command = "query_status_command";
    /**
     * Lets a screen ask for the current status; the answer comes back as a connect_status_change
     * broadcast, not as a return value.
     */
    private BroadcastReceiver queryStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (! query_status_command.equals(intent.getAction())) {
                return;
            }
            sendStatusChangeBroadcast(now_connect_status);
        }
    };

    /**
     * Runs the blocking open and up to three probes off the caller's thread; each probe can wait
     * 10 seconds.
     */
    public void openPort(String macAddress){
        new Thread(){
            public void run() {
                openPortProc(macAddress);
            }
        }.start();
    }

    //打开端口，并使打印机连接
    private void openPortProc(final String macAddress) {
        // A port still open, to this or another printer, is closed and its worker stopped first.
        if (bluePort != null) {
            closePortProc(connect_status_disconnected);
        }
        isOpen = false;
        // Reset before the new attempt, so failures left from the previous printer do not count
        // toward the disconnect limit.
        connectFailedTime = 0;
        EscPrintService.macAddress = macAddress;
        // The MAC is already assigned, so this connecting broadcast names the new printer, and it
        // goes out before now_connect_status is updated.
        sendStatusChangeBroadcast(connect_status_connecting);
        now_connect_status = connect_status_connecting;
        bluePort = new CustomBluePort(EscPrintService.macAddress);
        // A false result skips probing entirely and reports disconnected.
        isOpen = bluePort.openPort();

        if(isOpen){

            //打开端口之后，最多查询三次连接状态
            for (int i = 0; i < 3 ; i++) {
                // Each probe holds printerLock, so a CoreThread still finishing its pass cannot
                // interleave. The loop stops at the first connected answer. From zero, three
                // probes can raise connectFailedTime to at most 3, so the probe's own disconnect
                // path never fires here; the else branch below closes the port instead.
                synchronized (printerLock){
                    checkConnectStatusWithoutLock();
                    if(now_connect_status == connect_status_connected){
                        break;
                    }
                }
            }
            // A printer reporting a fault still gets the worker thread, which keeps probing. If no
            // probe got an answer, no thread starts and the port is closed.
            if(now_connect_status == connect_status_connected || now_connect_status == connect_status_error){
                // Each connection gets a fresh CoreThread; closePortProc cancels the previous one.
                coreThread = new CoreThread();
                coreThread.start();
            }else{
                closePortProc(connect_status_disconnected);
            }
        }else{
            // Sets the status and broadcasts it in one step.
            sendStatusChangeBroadcast(now_connect_status = connect_status_disconnected);
        }
    }

    //真正打印过程
    public void printOrderProcess(OrderVo order, boolean isAuto) throws Exception{
        // Builds the ESC bytes from the order through ConvertUtil and writes them, then records
        // the print count and reports the print. A failed write throws before either record is
        // made.
        EscCommand esc = new EscCommand();
        ConvertUtil.addPrintCommand(esc,ConvertUtil.buildEscPrintCommand(order));


        Vector<Byte> datas = esc.getCommand();
        bluePort.writeDataImmediately(datas);
        // isAuto decides whether the auto or the manual counter rises.
        OrderPrintHistoryService.incPrintCount(order.getId(), isAuto);
        OriginalOrderService.reportPrint(order.getId());
    }

    /**
     * Sends a finish query and waits up to accept_query_finish_recv_seconds for any reply, polling
     * every 500 ms. It throws when the send fails, on timeout, or when the reply shows a paper
     * bit, and returns normally otherwise.
     */
    public void checkFinish() throws  Exception{
        //打印完成之后主动发送监听命令，能在尽量短的时间内知道打印是否失败。
        byte[] bs = {29,114,1};
        // Boxed into a Vector because writeDataImmediately takes Vector<Byte>.
        Vector<Byte> vector = new Vector<>(bs.length);
        for (int i = 0; i < bs.length; i++) {
            vector.add(bs[i]);
        }

        try {
            bluePort.writeDataImmediately(vector);
        }catch (Exception e){
            throw new Exception("发送查询指令失败,请核实是否打印成功");
        }
        Date startDate = new Date();
        byte[] readBytes = null;
        while(true){
            // A new buffer on each pass, so readBytes holds only the reply that ended the loop.
            byte[] recv = new byte[100];
            int bytesRead = -1;
            try {
                // A read error counts as no data, and the loop keeps polling until the deadline.
                bytesRead = bluePort.readData(recv);
            }catch (Exception e) {
                e.printStackTrace();
            }
            if(bytesRead > 0){
                readBytes = recv;
                break;
            }else{
                // With 180 seconds, the loop gives up once 180000 ms have passed since the query
                // was sent.
                if(new Date().getTime() - startDate.getTime() >= accept_query_finish_recv_seconds*1000){
                    throw new Exception("查询打印结果失败，请核实是否打印成功");
                }else{
                    try {
                        Thread.sleep(500);
                    }catch (Exception e){}
                }
            }
        }
        if(readBytes == null){
            throw new Exception("查询打印结果失败，请核实是否打印成功");
        }else{
            // Only the first reply byte is checked; mask 12 covers bits 0x04 and 0x08, and either
            // one set is reported as paper-out.
            if((readBytes[0] & 12) > 0 ){
                throw new Exception("打印过程中出现缺纸,请核实是否打印成功");
            }
        }
    }

    /**
     * Both callers hold printerLock around this method, which takes no lock itself. It sends the
     * status query, waits up to accept_query_status_recv_seconds for a reply, and updates
     * now_connect_status, connectFailedTime and startErrorTime from the outcome. A failed write or
     * a silent reply only adds to the failure count; it leaves the status unchanged.
     */
    public void checkConnectStatusWithoutLock(){
        byte[] query_status_connect = {16,4,2};
        Vector<Byte> vector = new Vector<>(query_status_connect.length);
        for (int i = 0; i < query_status_connect.length; i++) {
            vector.add(query_status_connect[i]);
        }

        try {
            bluePort.writeDataImmediately(vector);
        }catch (Exception e){

            //连接异常时记录失败次数，达到上限则断开连接
            connectFailedTime++;

            // The counter is not reset on close. A new connection or an answered probe clears it.
            if(connectFailedTime >= accept_query_failed_times){
                // closePort runs on a new thread, so this probe returns before the port is gone.
                // The close sets disconnected, broadcasts it and cancels CoreThread.
                closePort(connect_status_disconnected);
                sendNotifyBlueBreak(getApplicationContext(), "打印机断开","打印机断开，请重新连接");
            }
            return;
        }
        Date startDate = new Date();
        byte[] readBytes = null;
        while(true){
            byte[] recv = new byte[100];
            int bytesRead = -1;
            try {
                bytesRead = bluePort.readData(recv);
            }catch (Exception e) {
                e.printStackTrace();
            }
            if(bytesRead > 0){
                readBytes = recv;
                break;
            }else{
                // Unlike checkFinish, a timeout here is not an exception: the loop breaks with
                // readBytes still null, and that counts as one failure below.
                if(new Date().getTime() - startDate.getTime() >= accept_query_status_recv_seconds *1000){
                    break;
                }else{
                    try {
                        Thread.sleep(500);
                    }catch (Exception e){}
                }
            }
        }
        if(readBytes == null){

            //连接异常时记录失败次数，达到上限则断开连接
            connectFailedTime++;

            if(connectFailedTime >=accept_query_failed_times){
                closePort(connect_status_disconnected);
                sendNotifyBlueBreak(getApplicationContext(), "打印机断开","打印机断开，请重新连接");
            }
            return;
        }else{
            //如果成功连上，是将connectFailedTime重置的。
            connectFailedTime = 0;

            String error = null;
            // The checks run in order and each one overwrites error. If bits 0x20 and 0x04 are
            // both set, the last message, 打印机开盖, is the one notified.
            if((readBytes[0] & 0x20) > 0 ){
                error = "打印机缺纸";
            }
            if((readBytes[0] & 0x40) > 0 ){
                error = "打印机错误";
            }
            if((readBytes[0] & 0x04) > 0 ){
                error = "打印机开盖";
            }
            if(error != null){

                // The first faulty reply starts the clock. Later faulty replies keep the status at
                // error with no broadcast until 60 seconds have passed. Then one broadcast and one
                // notification go out and the clock restarts, so a lasting fault repeats about
                // once a minute.
                if(startErrorTime == null){
                    startErrorTime = new Date();
                }
                // The status becomes error at once even without a broadcast, and that alone stops
                // CoreThread from taking tasks.
                now_connect_status = connect_status_error;
                if(startErrorTime != null && new Date().getTime() - startErrorTime.getTime() >= accept_error_time_seconds * 1000){
                    sendStatusChangeBroadcast(connect_status_error);
                    sendNotifyBlueBreak(getApplicationContext(), "打印机发生故障",error);
                    startErrorTime = null;
                }
                return;
            }else{
                // A clean reply clears any fault clock and broadcasts connected on every probe, so
                // listeners hear from each worker pass.
                now_connect_status = connect_status_connected;
                startErrorTime = null;
                sendStatusChangeBroadcast(connect_status_connected);
            }
        }

    }

    /**
     * Reads the static macAddress at send time, so the MAC in the broadcast is whatever is current
     * at that moment.
     */
    private void sendStatusChangeBroadcast(int connection){
        Intent intent = new Intent(connect_status_change);
        intent.putExtra(connectStatusStr, connection);
        intent.putExtra(macAddressStr, macAddress);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Runs closePortProc on a new thread, so the caller returns at once.
     */
    public void closePort(int connectStatus){
        new Thread(){
            public void run() {
                closePortProc(connectStatus);
            }
        }.start();
    }

    //关闭物理连接
    private void closePortProc(final int connectStatus) {
        // Runs on the caller's thread. With no port open it still sets and broadcasts the given
        // status, cancels any worker and clears the MAC.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (bluePort != null) {
                    bluePort.closePort();
                    bluePort = null;
                    isOpen = false;
                }
                // The broadcast goes out before macAddress is cleared, so listeners still learn
                // which printer was dropped.
                sendStatusChangeBroadcast(now_connect_status = connectStatus);
                if(coreThread != null){
                    // cancel only clears the run flag, so the worker finishes its current pass
                    // first.
                    coreThread.cancel();
                }
                macAddress = null;
            }
        };
        runnable.run();
    }

    /**
     * Logs a separator line and then the message, with a null tag shown as [] and a null text as
     * empty.
     */
    public static void log(String str1, String str2){
        Log.i("===========", "输出============");
        Log.i((str1 == null ? "[]" : "[" + str1 + "]"), str2 == null ? "" : str2);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log("Esc打印服务", "开始运行");
        IntentFilter filter = new IntentFilter();
        filter.addAction(action_command);
        filter.addAction(query_status_command);
        registerAppReceiver(commandReceiver, filter);
        registerAppReceiver(queryStatusReceiver, filter);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            setNotifyMore8();
        }else{
            setNotify();
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
        // From API 33 the receivers are registered as not exported, so broadcasts from other apps
        // do not reach them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The channel is created first because from Android O a notification must name an existing
     * channel.
     */
    private void setNotifyMore8(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel;
            channel = new NotificationChannel("printer", "前台打印服务", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            Intent nfIntent = new Intent(this, MainActivity.class);
            Notification notification = new Notification.Builder(this, "printer")
                    .setContentTitle("河马快送打印服务")
                    .setContentText("运行中")
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
            startForeground(1, notification);
        }
    }

    private void setNotify(){
        Notification notification =new Notification.Builder(this)
                .setContentTitle("河马快送打印服务")
                .setContentText("运行中")
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();
        startForeground(1, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(commandReceiver);
        unregisterReceiver(queryStatusReceiver);
        closePortProc(connect_status_disconnected);
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    //蓝牙断开的时候要发通知
    private void sendNotifyBlueBreak(Context context, String title, String message) {
        // Tapping the notification opens BluetoothListActivity. The id is title.hashCode(), so a
        // repeat with the same title replaces the earlier notification instead of stacking.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, BluetoothListActivity.class), 0);
        Notification notify;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel ;
            // The channel takes the title as its name; creating a channel whose id already exists
            // only updates it.
            channel = new NotificationChannel("blue_down", title, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            notify = new Notification.Builder(this, "blue_down")
                    .setContentTitle(title)
                    .setContentText(message)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .build();
            notificationManager.notify(title.hashCode(), notify);
        }else{
            notify = new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .build();
            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            manager.notify(title.hashCode(), notify);
        }
    }

    /**
     * Each loop pass holds printerLock and probes. If the printer is connected with no failures
     * and a task is queued, it prints one order, probes again and waits for the finish reply.
     * Otherwise it sleeps one second while still holding the lock, so a connect loop waits for
     * that sleep to end.
     */
    public  class CoreThread extends Thread{
        private boolean isRun = false;
        public CoreThread(){

            isRun = true;
        }
        public void run() {
            while(isRun){
                synchronized (printerLock){

                    checkConnectStatusWithoutLock();
                    // The status stays connected after an unanswered probe, so the zero failure
                    // count is what blocks printing right after such a probe.
                    if(now_connect_status == connect_status_connected && orderList.size() > 0
                            && connectFailedTime == 0){
                        OrderVo order = null;
                        boolean isAuto = false;
                        try{
                            // Any failure here, such as poll returning null, leaves order null,
                            // and continue starts the next pass without printing.
                            PrintTask task = orderList.poll(100, TimeUnit.MILLISECONDS);
                            isAuto = task.isAuto();
                            order = task.getOrderVo();
                        }catch (Exception e){
                        }finally {
                            if(order == null)continue;
                        }
                        boolean isError = true;
                        boolean isPassCheck = false;
                        boolean isFinishDown = true;
                        try {
                            printOrderProcess(order, isAuto);
                            isError = false;
                        }catch (Exception e){
                        }
                        // The second probe and checkFinish only feed the log line below; the task
                        // is not put back in the queue whatever they report.
                        checkConnectStatusWithoutLock();
                        isPassCheck = (now_connect_status == connect_status_connected) && (connectFailedTime == 0) ;
                        try {
                            checkFinish();
                        }catch (Exception e){
                            isFinishDown = false;
                        }
                        log("打印结果","printError:"+isError+",checkStatusPass:"+isPassCheck+",finish:"+isFinishDown);
                    }else{
                        try {
                            Thread.sleep(1000);
                        }catch (Exception e){}
                    }
                }
            }
        }

        /**
         * Takes effect at the next loop check, not in the middle of a pass.
         */
        public void cancel(){
            isRun = false;
        }
    }

}
