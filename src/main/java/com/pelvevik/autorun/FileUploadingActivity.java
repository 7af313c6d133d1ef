/*
 * Uploads one local file, either a script or an APK, to COS object storage and reports the result
 * to the app's server. onCreate reads the launch extras and prepareUploadParams hashes the file on
 * a background thread, then requests an upload token. The reply is posted to uiHandler, and
 * handleMessage starts startCosUpload. That method builds the COS service and a TransferManager
 * task whose listeners post progress, success and failure back to uiHandler. On success,
 * sendReportAsync sends a result report; its outcome leads either to a success dialog or to a
 * retry dialog, and either path can end in finishing with RESULT_OK.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorunmarket.config.AppConfig;
import com.pelvevik.autorunmarket.config.BackgroundExecutor;
import com.pelvevik.autorunmarket.config.DeviceIdValidator;
import com.pelvevik.autorunmarket.config.LogUtil;
import com.pelvevik.autorunmarket.tool.DialogUtil;
import com.pelvevik.autorunmarket.tool.FileMd5Util;
import com.pelvevik.autorunmarket.tool.JsonUtil;
import com.pelvevik.autorunmarket.tool.NetworkUtil;
import com.pelvevik.yunpan.R;
import com.tencent.cos.xml.CosXmlSimpleService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.cos.xml.transfer.TransferState;
import com.tencent.cos.xml.transfer.TransferStateListener;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import cos.CosClientFactory;
import cos.UploadInfo;
import handler.ActivityHandler;
import handler.MessageCallback;
import model.UploadArgs;

import org.json.JSONObject;

/**
 * Background threads and COS listeners never touch views; they post MSG_ codes to uiHandler, and
 * handleMessage does every UI step on the main thread.
 */
public class FileUploadingActivity extends FragmentActivity
    implements View.OnClickListener, MessageCallback {


    /**
     * 文件上传请求码
     */
    public static final int REQUEST_CODE_UPLOAD=0x65;

    /**
     * 文件上传结果返回码
     */
    public static final int REQUEST_CODE_RESULT=0x65;

    /**
     * Static, unlike the other message codes, because the static sendReportAsync posts them. All
     * MSG_ values share one switch in handleMessage, so they must stay distinct.
     */
    private static final int MSG_REPORT_OK=10;
    private static final int MSG_REPORT_FAILED=11;

    /**
     * Keys written by launch and read back by readIntentExtras; both sides must use the same
     * constant.
     */
    private static final String EXTRA_FILE_PATH="intent_file_path";
    private static final String EXTRA_FILE_NAME="intent_file_name";
    private static final String EXTRA_DEVICE_ID="intent_device_id";
    private static final String EXTRA_FILE_IS_SCRIPT="intent_file_is_script";
    private static final String EXTRA_APK_PACKAGE="intent_apk_package";
    private static final String EXTRA_APK_VERSION="intent_apk_version";

    private static final String TAG=FileUploadingActivity.class.getSimpleName();

    private String deviceId;
    private String filePath;
    private String fileName;
    private long fileSize;
    private String apkPackage;
    private String apkVersion;
    /**
     * Filled once by prepareUploadParams and reused on later calls, so a retried preparation skips
     * rehashing the file.
     */
    private String fileMd5;


    /**
     * Upload-flow codes; MSG_UPLOAD_SUCCESS also uses arg1 to choose between reporting to the
     * server (0) and showing a dialog directly.
     */
    private final int MSG_UPLOAD_SUCCESS = 1;
    private final int MSG_UPLOAD_FAILED = 2;
    private final int MSG_UPLOAD_PROGRESS = 3;

    private final int MSG_RESERVED =4;
    private final int MSG_SIGN_SUCCESS =5;
    private final int MSG_SIGN_FAILED =6;
    private final int MSG_SIGN_REJECTED =7;
    private final int MSG_PREPARE_FAILED =8;
    private final int MSG_SIGN_RETRY_NOTICE =12;

    private final int MSG_FREE_STREAM_CHOICE =13;
    private final int MSG_FREE_STREAM_START =14;
    private final int MSG_FREE_STREAM_FAILED =15;
    private final int MSG_FREE_STREAM_SUCCESS =16;
    private final int MSG_FREE_STREAM_RETRY =17;
    private final int MSG_FREE_STREAM_ERROR =18;

    /**
     * Constructed with this activity as its callback; the COS listeners null-check it before
     * posting.
     */
    private ActivityHandler uiHandler = new ActivityHandler(this);


    /**
     * The wait dialog is held in one field, so showing a new one replaces the reference; each
     * result branch in handleMessage dismisses it first.
     */
    private AlertDialog waitDialog = null;
    private AlertDialog noticeDialog =null;

    private boolean isScript = false;

    private TextView titleView;

    private View backButton;
    private TextView fileNameView;
    private TextView progressText;

    private ProgressBar progressBar;

    private View successView;

    private View cancelView;

    /**
     * Hashed into the starting chain value of buildFileSign, so the signature changes if this key
     * changes.
     */
    private String fileSignKey = "YOUR_FILE_SIGN_KEY";

    /**
     * Both sizes are in bytes: 100 MiB is 104,857,600 and 50 MiB is 52,428,800. They drive the
     * sampling loop in buildFileSign.
     */
    private int bigFileThreshold=100*1024*1024;
    private int chunkSize=50*1024*1024;


    /**
     * Starts the upload screen for a result, using REQUEST_CODE_UPLOAD. Any failure while building
     * the intent is only printed, so the caller gets no screen and no result.
     */
    public static void launch(Activity activity, UploadArgs uploadArgs, String deviceId){

        try {
            Intent it = new Intent(activity, FileUploadingActivity.class);

            it.putExtra(EXTRA_FILE_PATH,uploadArgs.filePath);
            it.putExtra(EXTRA_FILE_NAME,uploadArgs.fileName);
            it.putExtra(EXTRA_DEVICE_ID,deviceId);
            it.putExtra(EXTRA_FILE_IS_SCRIPT,uploadArgs.isScript);

            // Package and version go in only for APKs; readIntentExtras reads them only when the
            // package key is present.
            if(!uploadArgs.isScript){//apk
                it.putExtra(EXTRA_APK_PACKAGE,uploadArgs.apkPackage);
                it.putExtra(EXTRA_APK_VERSION,uploadArgs.apkVersion);
            }

            activity.startActivityForResult(it,REQUEST_CODE_UPLOAD);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_uploading);
        readIntentExtras();

        // A missing file has already closed the screen.
        if(isFinishing()){
            return;
        }

        initViews();

        // The device id is checked after initViews, so an invalid id closes the screen without a
        // result code being set.
        if(!DeviceIdValidator.isValid(deviceId)){

            LogUtil.log(TAG,"设备id无效");

            FileUploadingActivity.this.finish();

            return;
        }

        // Begins the chain: file hash, then token request, then COS upload, each step started from
        // the previous one's message.
        prepareUploadParams();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The service is released every time the activity stops; onResume starts a new one for an
        // upload that was running.
        if(cosService!=null){
            cosService.release();
            cosService = null;
        }
    }

    /**
     * Set from the token reply in requestUploadToken. Its taskId is used by both reportTaskStatus
     * and reportUploadSuccess.
     */
    private UploadInfo uploadInfo = null;

    private CosXmlSimpleService cosService;
    private TransferManager transferManager;
    private CosXmlProgressListener progressListener;
    private CosXmlResultListener resultListener;

    /**
     * Set on the upload thread once a task exists. Together with uploadFinished, it decides
     * whether back asks for confirmation and whether onResume restarts the upload.
     */
    private boolean uploadStarted = false;

    private boolean uploadFinished = false;

    /**
     * Replaced on each startCosUpload, and cleared on success or cancel; the resume dialogs call
     * resume() on it when it is still set.
     */
    private COSXMLUploadTask cosUploadTask = null;



    /**
     * 取消上传
     */
    private void cancelUpload(){

        // Stops the running task and every request on the service, reports result "2" for this
        // task, then closes with RESULT_OK. An exception skips the remaining steps, including the
        // finish.
        try{

            LogUtil.log(TAG,"cancelUploadTask");

            if(cosUploadTask!=null) {
                cosUploadTask.cancel();

                cosUploadTask = null;

            }

            if(cosService!=null){
                cosService.cancelAll();
            }

            reportTaskStatus(deviceId,uploadInfo.taskId);

            setResultAndFinish(Activity.RESULT_OK);

        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Built by prepareUploadParams and reused unchanged by restartSignRequest, so a retry sends
     * the same _ts and signature.
     */
    private Map<String,String> requestParams = null;


    /**
     * 读取启动参数
     */
    private void readIntentExtras(){

        try {

            Intent it = getIntent();

            deviceId = it.getStringExtra(EXTRA_DEVICE_ID);
            filePath = it.getStringExtra(EXTRA_FILE_PATH);


            // An empty path is treated the same as a missing file: a toast is shown and the screen
            // finishes, which onCreate detects with isFinishing.
            File file = TextUtils.isEmpty(filePath) ? null : new File(filePath);

            if(file==null||!file.exists()){//文件不存在

                Toast.makeText(getApplicationContext(),
                        R.string.upload_file_no_exists,Toast.LENGTH_SHORT).show();

                FileUploadingActivity.this.finish();

                return ;
            }

            fileSize = file.length();

            // The file's own name is used only when the key is absent. A null value stored under
            // the key still counts as present.
            if(it.hasExtra(EXTRA_FILE_NAME)){

                fileName = it.getStringExtra(EXTRA_FILE_NAME);
            }else{

                fileName =  file.getName();

            }

            isScript = it.getBooleanExtra(EXTRA_FILE_IS_SCRIPT,false);


            if(it.hasExtra(EXTRA_APK_PACKAGE)){

                apkPackage = it.getStringExtra(EXTRA_APK_PACKAGE);
                apkVersion = it.getStringExtra(EXTRA_APK_VERSION);
            }


        }catch (Exception e){
            e.printStackTrace();
        }
    }


    private void initCosService(){

        try{
            // Creates the service with the region and token from the token reply, so uploadInfo
            // must be set first. The two listeners are attached to each new task in
            // startCosUpload.
            cosService = CosClientFactory.createCosService(getApplicationContext(),uploadInfo.appId,
                    uploadInfo.region,uploadInfo.token
            );

            progressListener = new CosXmlProgressListener() {
                @Override
                public void onProgress(long completed, long total) {

                    LogUtil.log(TAG,"complete="+completed+", target="+total
                            +",percent="+(100*completed)/total);

                    // The float division truncates on the cast. For example, 999 of 1000 bytes
                    // gives 99.9, which becomes 99, so 100 is reached only when completed equals
                    // total.
                    int percent = (int)(completed * 100/(1.0f * total));
                    LogUtil.log(TAG,"upload progress ="+ percent+"% , sendSize="+completed
                            +" ,totalSize="+ total);

                    if(uiHandler!=null){
                        Message message = uiHandler.obtainMessage();


                        message.what = MSG_UPLOAD_PROGRESS;
                        message.arg1 = percent;
                        uiHandler.sendMessage(message);
                    }
                }
            };

            // Failure carries no details to the UI; handleMessage picks a dialog from the current
            // network state alone.
            resultListener = new CosXmlResultListener() {
                @Override
                public void onFail(CosXmlRequest cosXmlRequest, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                    LogUtil.log(TAG,"upload fail");

                    if(uiHandler!=null){
                        uiHandler.sendEmptyMessage(MSG_UPLOAD_FAILED);
                    }

                    if(clientException!=null){
                        LogUtil.log(TAG,"upload fail code="+clientException.errorCode+",error="+clientException.getMessage());
                    }
                }

                @Override
                public void onSuccess(CosXmlRequest cosXmlRequest, CosXmlResult cosXmlResult) {

                    LogUtil.log(TAG,"upload succ ");

                    if(uiHandler!=null){
                        Message message = uiHandler.obtainMessage();

                        // arg1 0 makes handleMessage report the success to the server before
                        // showing any dialog.
                        message.what = MSG_UPLOAD_SUCCESS;
                        message.arg1 = 0;
                        uiHandler.sendMessage(message);
                    }

                }
            };

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initViews(){

        try{

            titleView = findViewById(R.id.head_title);
            backButton = findViewById(R.id.head_back);

            fileNameView = findViewById(R.id.fileName);
            progressText = findViewById(R.id.progressText);

            progressBar = findViewById(R.id.uploadBar);

            successView = findViewById(R.id.uploadSucc);
            cancelView = findViewById(R.id.cancelUpload);

            titleView.setText(R.string.uploading);
            backButton.setOnClickListener(this);
            cancelView.setOnClickListener(this);

            // Resets the bar and the percent label together. updateProgress skips either view if
            // it is still null.
            updateProgress(0);

            fileNameView.setText(fileName);


        }catch (Exception e){
        e.printStackTrace();
        }

    }


    /**
     * 汇报上传任务状态
     * @param tid 设备id
     * @param taskId 任务id
     */
    public static void reportTaskStatus(String tid, String taskId){
        // Fire-and-forget report with result "2". With no handler, sendReportAsync retries up to
        // six times.
        sendReportAsync(tid,taskId,"2",null);
    }

    private static void sendReportAsync(final String tid, final String taskId, final String result,
        final Handler handler){

        // Runs on its own thread because it loops with blocking HTTP calls and sleeps. The URL,
        // including _ts and _sign, is built once and reused on every attempt.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try{
                    Map<String,String> params = new HashMap<String,String>();

                    params.put("tid",tid);
                    params.put("sid", AppConfig.sid);
                    params.put("taskid",taskId);
                    params.put("result",result);

                    params.put("_ts",String.valueOf(System.currentTimeMillis()));
                    params.put("plat", AppConfig.platform);//终端

                    // The signature covers every parameter, including _ts, so the query and _sign
                    // must come from the same map.
                    String apiUrl = AppConfig.uploadReportUrl
                            +NetworkUtil.buildQuery(params,null)+"&_sign="+NetworkUtil.buildSign(params,"YOUR_API_SIGN_KEY","#");

                    // 无回调时多次重试
                    int tryTimes = handler == null ? 6 : 1;


                    // Without a handler, up to 6 attempts run with a 2-second pause after each
                    // failure, about 12 seconds in all. With a handler, there is one attempt, and
                    // its pause still runs before MSG_REPORT_FAILED is sent.
                    while (tryTimes>0){

                        try{

                            LogUtil.log(TAG,"upload result report url="+apiUrl);


                            String json = NetworkUtil.responseToString(NetworkUtil.httpGet(apiUrl));

                            LogUtil.log(TAG,"upload result report data="+json);

                            if(json!=null){
                                JSONObject jsonObject = new JSONObject(json);
                                String code = JsonUtil.getString("code",jsonObject);

                                // Only a JSON body whose code is the string "200" counts as
                                // success. A null body, another code or a parse error all fall
                                // through to a retry.
                                if("200".equals(code)){//汇报成功

                                    LogUtil.log(TAG,"文件上传结果汇报成功 tryTimes="+tryTimes);

                                    if(handler!=null){
                                        handler.sendEmptyMessage(MSG_REPORT_OK);
                                    }

                                    // Returning here skips the MSG_REPORT_FAILED at the end of the
                                    // thread.
                                    return ;
                                }
                            }

                            LogUtil.log(TAG,"上传结果汇报失败 tryTimes="+tryTimes );

                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        // The pause follows every failed attempt, also one that threw.
                        Thread.sleep(2*1000);

                        tryTimes--;
                    }//end while

                }catch (Exception e){
                    e.printStackTrace();
                }

                // Reached after all attempts fail, or if the sleep is interrupted; only a caller
                // that gave a handler hears about it.
                if(handler!=null){
                    handler.sendEmptyMessage(MSG_REPORT_FAILED);
                }

            }
        }).start();
    }


    /**
     * 成功上传
     */
    private void reportUploadSuccess(boolean showWaitDialog){

        // The wait dialog stays up until MSG_REPORT_OK or MSG_REPORT_FAILED dismisses it.
        if(showWaitDialog) {
            waitDialog = DialogUtil.showWaitDialog(this, R.string.please_wait);
        }

        // Result "1" with uiHandler gives a single attempt, whose outcome comes back as
        // MSG_REPORT_OK or MSG_REPORT_FAILED.
        sendReportAsync(deviceId,uploadInfo.taskId,"1",uiHandler);

    }

    /**
     *  设置返回结果 并退出
     */
    private void  setResultAndFinish(int resultCode){

        LogUtil.log(TAG,"setResultWithFinish resultCode="+resultCode);

        setResult(resultCode);

        FileUploadingActivity.this.finish();

    }

    private void updateProgress(int progress){

        if(progressBar!=null){
            progressBar.setProgress(progress);
        }
        if(progressText!=null){
            progressText.setText(progress+"%");
        }
    }


    private AlertDialog exitDialog = null;


    /**
     * 取消或者完成
     */
    private void cancelOrFinish(){

        // Cancelling is only needed while a task runs. Otherwise, including after success or
        // before any task exists, the screen just closes with RESULT_OK.
        if(!uploadFinished&&uploadStarted){//取消上传
            cancelUpload();
        }else{//完成
            setResultAndFinish(Activity.RESULT_OK);
        }
    }

    /**
     * 显示退出确认对话框
     */
    private void showExitConfirm(){

        // The confirm button goes through cancelOrFinish, so it cancels and reports the task only
        // if the upload is still running.
        exitDialog = DialogUtil.showConfirmDialog(this,R.string.notice,R.string.upload_exit,
            new DialogUtil.ButtonListener() {//根据不同情况传入相应的按钮响应事件
                    @Override
                    public void onNegativeClick(View view, AlertDialog dialog) {

                        DialogUtil.dismissDialog(exitDialog);
                    }

                    @Override
                    public void onPositiveClick(View view, AlertDialog dialog) {

                        cancelOrFinish();

                        DialogUtil.dismissDialog(exitDialog);
                    }
                });
    }


    @Override
    public void onBackPressed() {

        // Same rule as the header back button: confirm while uploading, else close directly.
        if(!uploadFinished&&uploadStarted){

            showExitConfirm();
        }else{
            cancelOrFinish();
        }
    }

    @Override
    public void onClick(View v) {

        try{

            // The cancel button skips the confirmation and calls cancelUpload, whatever the upload
            // state.
            switch (v.getId()){

                case R.id.head_back:

                    if(!uploadFinished&&uploadStarted){
                        showExitConfirm();
                    }else{//完成
                        cancelOrFinish();
                    }
                    break;
                case R.id.cancelUpload:

                    Toast.makeText(getApplicationContext(),"取消上传",Toast.LENGTH_SHORT).show();

                    cancelUpload();

                    break;
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showRetryDialog(int msgId){

        // Any earlier notice is dismissed first, so at most one notice dialog, held in
        // noticeDialog, is on screen.
        DialogUtil.dismissDialog(noticeDialog);

        noticeDialog = DialogUtil.showConfirmDialog(FileUploadingActivity.this,R.string.notice,msgId,
            new DialogUtil.ButtonListener() {//根据不同情况传入相应的按钮响应事件
                    @Override
                    public void onNegativeClick(View view, AlertDialog dialog) {

                        DialogUtil.dismissDialog(noticeDialog);

                        cancelOrFinish();

                    }

                    @Override
                    public void onPositiveClick(View view, AlertDialog dialog) {

                        DialogUtil.dismissDialog(noticeDialog);

                        // Retries only the server report; the file is not uploaded again.
                        reportUploadSuccess(true);
                    }
                    });

        // Not cancelable, so the user must pick one of the two buttons to leave this state.
        noticeDialog.setCancelable(false);
        noticeDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * 断点续传对话框
     * @param msgId
     */
    private void showResumeDialog(int msgId){

        DialogUtil.dismissDialog(noticeDialog);

        noticeDialog = DialogUtil.showConfirmDialog(FileUploadingActivity.this,R.string.notice,msgId,
                new DialogUtil.ButtonListener() {//根据不同情况传入相应的按钮响应事件
                    @Override
                    public void onNegativeClick(View view, AlertDialog dialog) {

                        DialogUtil.dismissDialog(noticeDialog);

                        cancelOrFinish();

                    }

                    @Override
                    public void onPositiveClick(View view, AlertDialog dialog) {

                        // A surviving task is resumed in place; otherwise a fresh task is built,
                        // which needs the token in uploadInfo.
                        if(cosUploadTask!=null){
                            cosUploadTask.resume();

                        }else{
                            startCosUpload(true);
                        }

                        DialogUtil.dismissDialog(noticeDialog);
                    }
                });

        noticeDialog.setCancelable(false);
        noticeDialog.setCanceledOnTouchOutside(false);
    }


    private void showNoNetworkDialog(){

        DialogUtil.dismissDialog(noticeDialog);

        noticeDialog = DialogUtil.showConfirmDialog(FileUploadingActivity.this,R.string.notice,R.string.upload_fail_no_network,
            new DialogUtil.ButtonListener() {//根据不同情况传入相应的按钮响应事件
                @Override
                public void onNegativeClick(View view, AlertDialog dialog) {

                    DialogUtil.dismissDialog(noticeDialog);

                    cancelOrFinish();

                }

                @Override
                public void onPositiveClick(View view, AlertDialog dialog) {

                    // Same choice as the resume dialog: a task that still exists is resumed, else
                    // startCosUpload builds a new one.
                    if(cosUploadTask!=null){
                        cosUploadTask.resume();

                    }else{
                        startCosUpload(true);
                    }

                    DialogUtil.dismissDialog(noticeDialog);
                }
            });

        noticeDialog.setCancelable(false);
        noticeDialog.setCanceledOnTouchOutside(false);
    }

    private void showSuccessDialog(){

        String noticeText = "【"+fileName+"】 "+getString(R.string.upload_succ);
        showMessageDialog(noticeText);
    }



    private void showMessageDialog(String message){

        String noticeText = null;
        // A null message falls back to the default success text for the current file name.
        if(message==null) {
            noticeText = "【" + fileName + "】 " + getString(R.string.upload_succ);
        }else{
            noticeText = message;
        }
        AlertDialog dialog = DialogUtil.showNoticeDialog(FileUploadingActivity.this,
            getString(R.string.notice),noticeText,new DialogUtil.SingleButtonListener() {
            @Override
            public void onConfirmClick(View v, AlertDialog dialog) {

                DialogUtil.dismissDialog(dialog);

                // After a finished upload, this closes the screen with RESULT_OK.
                cancelOrFinish();
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onStop released the service, so a null service with an unfinished started upload means
        // this screen came back mid-upload, and the upload restarts.
        if(uploadStarted&&!uploadFinished&&cosService==null){
            startCosUpload(true);
        }

    }

    /**
     * 暂停上传
     */
    private void pauseUpload(){

        // Does nothing when no task exists.
        if(cosUploadTask!=null){
            cosUploadTask.pause();
        }
    }


    @Override
    public void handleMessage(Message message) {

        try {

            // Messages that arrive after the screen began finishing are dropped, so no dialog is
            // opened on a closing activity.
            if(NetworkUtil.isActivityFinishing(FileUploadingActivity.this)){
                return;
            }

            switch (message.what) {
                case MSG_UPLOAD_SUCCESS://上传结果

                    LogUtil.log(TAG,"上传成功");

                    DialogUtil.dismissDialog(waitDialog);

                    // Marking the upload finished makes back and the confirm buttons close the
                    // screen instead of cancelling.
                    uploadFinished = true;
                    cosUploadTask = null;

                    updateProgress(100);
                    cancelView.setVisibility(View.INVISIBLE);

                    successView.setVisibility(View.VISIBLE);
                    // On this path, the wait dialog shown at 100% is replaced by the report's own
                    // wait dialog, and the success dialog appears only after MSG_REPORT_OK.
                    if(message.arg1 ==0) {//通知服务器
                        reportUploadSuccess(true);
                    }else{
                        showMessageDialog(message.obj instanceof String ? message.obj.toString() : null);
                    }

                    break;
                case MSG_UPLOAD_FAILED:

                    // A failure with a network connection offers a resume; without one, a
                    // no-network notice offers the same resume action.
                    if(NetworkUtil.isNetworkConnected(getApplicationContext())){//网络可用

                        showResumeDialog(R.string.file_upload_fail2);

                        return;
                    }else{
                        showNoNetworkDialog();
                    }

                    break;
                case MSG_UPLOAD_PROGRESS:

                    updateProgress(message.arg1);

                    // At 100% the bytes are sent but the success callback has not come yet, so a
                    // wait dialog covers the gap until MSG_UPLOAD_SUCCESS dismisses it.
                    if(message.arg1 ==100) {
                        waitDialog = DialogUtil.showWaitDialog(FileUploadingActivity.this,R.string.please_wait);
                    }

                    break;
                case MSG_SIGN_SUCCESS:

                    DialogUtil.dismissDialog(waitDialog);

                    if(uploadInfo!=null){
                        // Keeps the screen on while the upload runs, through the progress label's
                        // view.
                        progressText.setKeepScreenOn(true);
                        startCosUpload(false);
                    }else{
                        // A success message without a token is treated as a token failure.
                        uiHandler.sendEmptyMessage(MSG_SIGN_FAILED);
                    }

                    break;
                case MSG_SIGN_FAILED:

                    DialogUtil.dismissDialog(waitDialog);

                    if(message.obj!=null){
                        Toast.makeText(getApplicationContext(),
                                message.obj.toString(),Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getApplicationContext(),
                                R.string.upload_error,Toast.LENGTH_SHORT).show();
                    }

                    // Before any task starts, cancelOrFinish just closes the screen with
                    // RESULT_OK, even after an error.
                    cancelOrFinish();
                    break;
                case MSG_SIGN_REJECTED:

                    DialogUtil.dismissDialog(waitDialog);

                    Toast.makeText(getApplicationContext(),
                            R.string.upload_error,Toast.LENGTH_SHORT).show();

                    cancelOrFinish();
                    break;
                case MSG_PREPARE_FAILED:

                    DialogUtil.dismissDialog(waitDialog);

                    if(message.obj!=null){
                        Toast.makeText(getApplicationContext(),
                                message.obj.toString(),Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getApplicationContext(),
                                R.string.upload_error,Toast.LENGTH_SHORT).show();
                    }

                    cancelOrFinish();
                    break;

                // The server accepted the report, so the success dialog is shown; confirming it
                // closes the screen.
                case MSG_REPORT_OK:

                    DialogUtil.dismissDialog(waitDialog);

                    showSuccessDialog();
                    break;
                case MSG_REPORT_FAILED:

                    DialogUtil.dismissDialog(waitDialog);

                    // The file is already stored, so the retry dialog re-sends only the report.
                    showRetryDialog(R.string.file_upload_fail2);
                    break;
                case MSG_SIGN_RETRY_NOTICE:

                    DialogUtil.dismissDialog(waitDialog);

                    // Expects obj to hold the notice text; confirming it repeats the token request
                    // with the saved parameters.
                    AlertDialog alertDialog = DialogUtil.showAlertDialog(FileUploadingActivity.this,message.obj.toString(),
                            new DialogUtil.SingleButtonListener(){
                        @Override
                        public void onConfirmClick(View v, AlertDialog dialog) {

                            DialogUtil.dismissDialog(dialog);

                            restartSignRequest();
                        }
                    });

                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);

                    break;

                case MSG_FREE_STREAM_CHOICE:

                    DialogUtil.dismissDialog(waitDialog);

                    // The negative button starts the free-stream path and the positive one cancels
                    // it. Both handlers have empty bodies here.
                    AlertDialog choiceDialog = DialogUtil.showChoiceDialog(FileUploadingActivity.this,message.obj.toString(),
                            getString(R.string.continue_upload),getString(R.string.use_free_stream_upload),
                            new DialogUtil.ButtonListener() {
                        @Override
                        public void onNegativeClick(View view, AlertDialog dialog) {

                            DialogUtil.dismissDialog(dialog);

                            startFreeStreamUpload();

                        }

                        @Override
                        public void onPositiveClick(View view, AlertDialog dialog) {

                            DialogUtil.dismissDialog(dialog);

                            cancelFreeStreamUpload();
                        }
                    });

                    choiceDialog.setCancelable(false);
                    choiceDialog.setCanceledOnTouchOutside(false);

                    break;

                case MSG_FREE_STREAM_START://开始流式上传

                    DialogUtil.dismissDialog(waitDialog);

                    startFreeStreamUpload();

                    break;
                case MSG_FREE_STREAM_FAILED://流式上传失败
                    DialogUtil.dismissDialog(waitDialog);

                    if(message.obj!=null){
                        Toast.makeText(getApplicationContext(),
                                message.obj.toString(),Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getApplicationContext(),
                                R.string.use_free_stream_upload_fail,Toast.LENGTH_SHORT).show();
                    }

                    cancelOrFinish();

                    break;
                case MSG_FREE_STREAM_SUCCESS://流式上传结果

                    DialogUtil.dismissDialog(waitDialog);

                    String noticeText = "【"+fileName+"】 "+getString(R.string.use_free_stream_upload_succ);

                    showMessageDialog(noticeText);

                    break;

                case MSG_FREE_STREAM_RETRY://流式上传失败

                    // The go-upload button calls startFreeStreamUpload again; cancel closes the
                    // screen.
                    AlertDialog streamDialog = DialogUtil.showChoiceDialog(FileUploadingActivity.this,
                            getString(R.string.use_free_stream_upload_fail),
                            getString(R.string.dlg_cancel),
                            getString(R.string.go_upload),
                            new DialogUtil.ButtonListener() {
                                @Override
                                public void onNegativeClick(View view, AlertDialog dialog) {

                                    DialogUtil.dismissDialog(dialog);

                                    cancelOrFinish();

                                }

                                @Override
                                public void onPositiveClick(View view, AlertDialog dialog) {

                                    DialogUtil.dismissDialog(dialog);

                                    startFreeStreamUpload();

                                }
                            });

                    streamDialog.setCancelable(false);
                    streamDialog.setCanceledOnTouchOutside(false);

                    break;
                case MSG_FREE_STREAM_ERROR:

                    DialogUtil.dismissDialog(waitDialog);


                    if(message.obj!=null){
                        Toast.makeText(getApplicationContext(),
                                message.obj.toString(),Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getApplicationContext(),
                                R.string.use_free_stream_upload_fail,Toast.LENGTH_SHORT).show();
                    }

                    cancelOrFinish();

                    break;
                default:
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void cancelFreeStreamUpload(){

    }


    private void startFreeStreamUpload(){

    }


    private void resetUploadState(){

    }


    /**
     * 计算文件签名
     * @param filePath
     * @return
     */
    private String buildFileSign(String filePath){

        String fileSign = null;

        try {

            // A missing file returns null. Any exception also ends here, returning whatever
            // fileSign holds at that point.
            File file = new File(filePath);

            if(file.exists()) {

                RandomAccessFile accessFile = new RandomAccessFile(file, "r");

                // Starting chain value; in the sampling loop it is replaced by a hash of itself
                // plus file bytes.
                String keyHash = NetworkUtil.hashString(fileSignKey);

                long fileLength = accessFile.length();
                String lengthHash = NetworkUtil.hashString(String.valueOf(fileLength));


                String signBase = null;

                // Small files are hashed whole. For larger ones, two 30-byte windows are sampled
                // instead; above 630 bytes, the tail window starts after offset 300.
                if (fileLength <= 630) {

                    accessFile.close();
                    fileSign = NetworkUtil.hashFile(filePath);

                    signBase = lengthHash + fileSign;

                } else {
                    // First half holds bytes 300–329, second half the 30 bytes that end 300 bytes
                    // before the end. For a 1000-byte file, that is bytes 300–329 and 670–699.
                    byte[] byteBuffer = new byte[60];

                    //第300-330字节
                    accessFile.seek(300);
                    accessFile.read(byteBuffer, 0, 30);

                    //后300-330字节
                    accessFile.seek(fileLength - 300 - 30);
                    accessFile.read(byteBuffer, 30, 30);


                    signBase = lengthHash + NetworkUtil.hashBytes(byteBuffer);

                    //大文件按块追加采样
                    if (fileLength >= bigFileThreshold) {


                        long sampleOffset = chunkSize;
                        long remainingLength = fileLength;

                        // Each pass folds 32 bytes from offset sampleOffset into keyHash, stepping
                        // 100 MiB. A 250 MiB file samples at 50 MiB, then at 150 MiB, then stops
                        // with 50 MiB left. A file of exactly 100 MiB passes the outer check but
                        // runs no pass.
                        while (remainingLength > bigFileThreshold) {

                            accessFile.seek(sampleOffset);

                            // The hash text's bytes must fill at most 32 of the 64 bytes, since 32
                            // file bytes are read in after them; any unused tail stays zero.
                            byte[] chainBuffer = new byte[64];

                            byte[] keyHashBytes = keyHash.getBytes();
                            System.arraycopy(keyHashBytes, 0, chainBuffer, 0, keyHashBytes.length);

                            accessFile.read(chainBuffer, keyHashBytes.length, 32);

                            keyHash = NetworkUtil.hashBytes(chainBuffer);

                            remainingLength = remainingLength - bigFileThreshold;
                            sampleOffset = sampleOffset + bigFileThreshold;
                        }

                    }

                    accessFile.close();
                }

                // Combines the length hash, the content hash and the key chain, so equal-content
                // files of different lengths sign differently.
                fileSign = NetworkUtil.hashString(signBase + keyHash);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return fileSign;
    }

    private void requestUploadToken(Map<String,String> requestParams){

        try {


            // Uses the same query-plus-_sign scheme as sendReportAsync, with the parameters from
            // prepareUploadParams.
            StringBuilder uploadRequestUrl = new StringBuilder();

            uploadRequestUrl.append(AppConfig.uploadRequestUrl)//上传申请url
                    .append(NetworkUtil.buildQuery(requestParams, null))
                    .append("&_sign=")
                    .append(NetworkUtil.buildSign(requestParams, "YOUR_API_SIGN_KEY", "#"));

            LogUtil.log(TAG, "upload request url=" + uploadRequestUrl.toString());


            String jsonData = NetworkUtil.responseToString(NetworkUtil.httpGet(uploadRequestUrl.toString()));

            LogUtil.log(TAG, "upload request data=" + jsonData);


            if (jsonData != null) {

                JSONObject json = new JSONObject(jsonData);

                String code = JsonUtil.getString("code", json);

                // Only code "200" fills uploadInfo; every other outcome leaves it null, as
                // prepareUploadParams set it.
                if ("200".equals(code)) {//申请成功

                    JSONObject data = JsonUtil.getJsonObject("data", json);

                    uploadInfo = new UploadInfo();

                    uploadInfo.appId = JsonUtil.getString("appid", data);
                    uploadInfo.bucket = JsonUtil.getString("bucket", data);
                    uploadInfo.token = JsonUtil.getString("token", data);
                    uploadInfo.taskId = JsonUtil.getString("taskid", data);
                    uploadInfo.path = JsonUtil.getString("path", data);
                    uploadInfo.expireTime = JsonUtil.getString("expiretime", data);
                    uploadInfo.region = JsonUtil.getString("region", data);

                    uiHandler.sendEmptyMessage(MSG_SIGN_SUCCESS);

                    return;

                } else if ("2025".equals(code)) {

                    // The server's msg is attached, but the MSG_SIGN_REJECTED branch shows the
                    // generic error toast instead.
                    Message message = uiHandler.obtainMessage();
                    message.what = MSG_SIGN_REJECTED;
                    message.obj = JsonUtil.getString("msg", json);
                    uiHandler.sendMessage(message);

                    // No task id exists at this point, so the current time in milliseconds is
                    // reported as the task id with result "2".
                    reportTaskStatus(deviceId,String.valueOf(System.currentTimeMillis()));

                    return;

                } else {

                    // The server's msg, when present, becomes the toast text in handleMessage.
                    Message message = uiHandler.obtainMessage();
                    message.what = MSG_SIGN_FAILED;
                    message.obj = JsonUtil.getString("msg", json);
                    uiHandler.sendMessage(message);

                    return;
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        // Reached on a null body or any exception; the message has no obj, so the generic error
        // toast is shown.
        uiHandler.sendEmptyMessage(MSG_SIGN_FAILED);

    }

    /**
     * 重新请求签名
     */
    private void restartSignRequest(){

        // Files of 500 MiB (524,288,000 bytes) or more get a longer wait text.
        waitDialog = DialogUtil.showWaitDialog(FileUploadingActivity.this,
            fileSize >=500*1024*1024 ? R.string.file_too_big_please_wait : R.string.please_wait);

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.log(TAG,"getUploadSignWithNoSpace");
                // Runs off the main thread because requestUploadToken makes a blocking HTTP call.
                requestUploadToken(requestParams);
            }
        });

    }

    /**
     * 准备上传参数
     */
    private void prepareUploadParams(){

        // Resets the bar before the slow MD5 step, which can run long on big files, behind the
        // wait dialog.
        updateProgress(0);

        waitDialog = DialogUtil.showWaitDialog(FileUploadingActivity.this,
            fileSize >=500*1024*1024 ? R.string.file_too_big_please_wait : R.string.please_wait);

        new Thread(new Runnable() {
            @Override
            public void run() {

                try{
                    // Cleared so a failed request cannot leave an older token in place for
                    // MSG_SIGN_SUCCESS to use.
                    uploadInfo = null;

                    if(TextUtils.isEmpty(fileMd5)) {

                        fileMd5 = FileMd5Util.getFileMd5(filePath);
                    }

                    LogUtil.log(TAG,"file md5="+fileMd5);

                    // The same map instance is kept, because restartSignRequest reads this field
                    // later.
                    if(requestParams==null){
                        requestParams = new HashMap<String,String>();
                    }else{
                        requestParams.clear();
                    }

                    requestParams.put("tid",deviceId);
                    requestParams.put("sid", AppConfig.sid);


                    if(isScript){//脚本文件
                        requestParams.put("filename",URLEncoder.encode(fileName,"utf-8"));
                        LogUtil.log(TAG,"upload fileName="+fileName);
                    }else{
                        // For APKs, the extension comes from the path: fileName "Demo" with path
                        // "/sdcard/app.apk" gives "Demo.apk". A path with no dot makes substring
                        // throw, which is reported as MSG_PREPARE_FAILED.
                        String uploadWithExt= fileName + filePath.substring(filePath.lastIndexOf("."));
                        LogUtil.log(TAG,"upload fileName="+uploadWithExt);
                        requestParams.put("filename",URLEncoder.encode(uploadWithExt,"utf-8"));
                    }

                    requestParams.put("file_md5",fileMd5);
                    requestParams.put("file_size",String.valueOf(fileSize));

                    requestParams.put("_ts",String.valueOf(System.currentTimeMillis()));
                    requestParams.put("plat", AppConfig.platform);//终端

                }catch (Exception e){
                    e.printStackTrace();
                    // A failure while building the parameters stops here, before any token request
                    // is sent.
                    uiHandler.sendEmptyMessage(MSG_PREPARE_FAILED);
                    return;
                }

                // Called on this same worker thread, so the HTTP call stays off the main thread.
                requestUploadToken(requestParams);

            }
        }).start();
    }


    /**
     * 开始cos上传
     */
    private void startCosUpload(boolean isResumeModel) {

        // The view updates run on the caller's thread, before the worker starts.
        cancelView.setVisibility(View.VISIBLE);
        updateProgress(0);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // After onStop, the service is null and is rebuilt here, using the token
                    // already held in uploadInfo.
                    if(cosService==null){//初始化服务
                        initCosService();
                    }

                    // Stopping earlier requests and the previous task first keeps only one upload
                    // writing progress to the screen.
                    cosService.cancelAll();

                    if(cosUploadTask!=null) {
                        cosUploadTask.cancel();
                    }

                    // A new TransferManager is made for each attempt, bound to the current
                    // service.
                    TransferConfig transferConfig = new TransferConfig.Builder().build();
                    transferManager = new TransferManager(cosService, transferConfig);

                    String cosPath = uploadInfo.path;

                    LogUtil.log(TAG, "cosPath=" + cosPath);

                    // Starts a fresh upload of the whole file to the bucket and path from the
                    // token reply.
                    cosUploadTask = transferManager.upload(uploadInfo.bucket, cosPath, filePath, null);

                    // A cancel or back before the task existed has already closed the screen.
                    if(NetworkUtil.isActivityFinishing(FileUploadingActivity.this)){
                        cosUploadTask.cancel();
                        return;
                    }

                    LogUtil.log(TAG, "task id="+cosUploadTask.getUploadId() +" ,task state="+cosUploadTask.getTaskState());

                    cosUploadTask.setCosXmlProgressListener(progressListener);

                    cosUploadTask.setCosXmlResultListener(resultListener);

                    cosUploadTask.setTransferStateListener(new TransferStateListener() {
                        @Override
                        public void onStateChanged(TransferState transferState) {
                            LogUtil.log(TAG, "upload state change:" + transferState.name());
                        }
                    });

                    // The flags are set on this worker thread, only after the task and its
                    // listeners exist.
                    if(cosUploadTask!=null){
                        uploadStarted = true;
                        uploadFinished = false;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure here, including a service that could not be built, leads to the
                    // same resume or no-network dialog as a failed transfer.
                    uiHandler.sendEmptyMessage(MSG_UPLOAD_FAILED);
                }
            }
        }).start();
    }


}
