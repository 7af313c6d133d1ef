/*
 * Runs one upload through FileUploadingActivity and echoes what it shows to standard output in a
 * polling loop. Each round prints only what changed since the last round: new log lines for the
 * activity's tag, a changed progress text, a newer toast and a newly shown dialog. After printing,
 * it checks three stop conditions in order: the screen finishing, a dialog with a visible positive
 * button, and the deadline. It presses no button, so any dialog that asks for a choice ends the
 * run.
 */
package com.pelvevik.autorun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelvevik.yunpan.R;

import java.io.File;
import java.util.List;

import model.UploadArgs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start. Robolectric stands for Android, the screen's host: a plain caller Activity launches
 * the upload screen for -Dupload.file and -Dupload.device (-Dupload.name and -Dupload.script=true optional)
 * against the running stand-in server, and this prints what a person would see until a dialog waits for an
 * answer, the screen closes, or five minutes pass. It clicks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {

    @Test
    public void upload() throws Exception {
        File file = new File(System.getProperty("upload.file", ""));
        UploadArgs args = new UploadArgs();
        args.filePath = file.getPath();
        args.fileName = System.getProperty("upload.name", file.getName());
        // Boolean.getBoolean is true only when the property equals true, ignoring case; an absent
        // property means false.
        args.isScript = Boolean.getBoolean("upload.script");
        Activity caller = Robolectric.setupActivity(Activity.class);
        FileUploadingActivity.launch(caller, args, System.getProperty("upload.device"));
        // Builds the screen from the intent the caller recorded, the same way the upload tests do,
        // and takes it through create, start and resume.
        FileUploadingActivity screen = Robolectric.buildActivity(FileUploadingActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        System.out.println("标题: " + text(screen, R.id.head_title) + "    文件: " + text(screen, R.id.fileName));

        String progress = null;
        // logs and toasts count the items already printed, so each round prints only the newer
        // ones.
        int logs = 0;
        int toasts = 0;
        AlertDialog dialog = null;
        long end = System.currentTimeMillis() + 5 * 60 * 1000;
        while (true) {
            List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("FileUploadingActivity");
            for (; logs < log.size(); logs++) {
                System.out.println("日志: " + log.get(logs).msg);
            }
            if (!text(screen, R.id.progressText).equals(progress)) {
                progress = text(screen, R.id.progressText);
                System.out.println("进度: " + progress);
            }
            if (toasts < ShadowToast.shownToastCount()) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("提示: " + ShadowToast.getTextOfLatestToast());
            }
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // The identity check prints each dialog once instead of on every round it stays
            // showing.
            if (latest != null && latest != dialog && latest.isShowing()) {
                dialog = latest;
                System.out.println("对话框: " + shadowOf(dialog).getMessage());
            }
            // Finishing is checked first, so a screen that closes while a dialog is up still
            // reports its result code.
            if (screen.isFinishing()) {
                System.out.println("界面已关闭, 结果码: " + shadowOf(screen).getResultCode()
                        + (shadowOf(screen).getResultCode() == Activity.RESULT_OK ? " (RESULT_OK)" : ""));
                return;
            }
            // getButton still returns a hidden button for a dialog without one, so the wait
            // dialog, which has no buttons, does not stop the loop.
            if (dialog != null && dialog.isShowing()
                    && dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE) {
                System.out.println("对话框等待回答, 示例到此为止");
                return;
            }
            if (System.currentTimeMillis() > end) {
                System.out.println("五分钟已到, 示例到此为止");
                return;
            }
            // Waits 50 ms between rounds, then idles the main looper so updates posted from
            // background threads show up in the views read next round.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
