/*
 * Bottom sheet that applies one Ringtone as the device's ringtone, notification or alarm sound.
 * Each of its three buttons maps to a RingtoneManager type. applyRingtone hands the track's path
 * and title to RingtoneUtils.setRingtone and shows a toast for the returned code, and every click
 * then dismisses the dialog.
 */
package app.ringtone;

import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.dialog.BaseDialog;
import app.dialog.ToastHelper;
import app.model.Ringtone;
import app.util.PermissionUtils;
import app.util.RingtoneUtils;

import com.gardaro.moco.R;

/**
 * 设置铃声弹框实现
 */
public class RingtoneDialog extends BaseDialog {

    /**
     * Must be set before a button is clicked; applyRingtone reads its path and title without a
     * null check.
     */
    public Ringtone track;

    public RingtoneDialog() {
        super(R.layout.dialog_ringtone_seting, 0);
    }

    @Override
    public void onConfigureWindow(WindowManager.LayoutParams lp) {
        // The sheet spans the full width and is pinned to the bottom, and it opens with the sheet
        // animation from getWindowAnimations.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
    }

    @Override
    public int getWindowAnimations() {
        return R.style.themeDefaultSheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root =  super.onCreateView(inflater, container, savedInstanceState);

        root.findViewById(R.id.dialog_ringtone_ringtone).setOnClickListener(this);
        root.findViewById(R.id.dialog_ringtone_notify).setOnClickListener(this);
        root.findViewById(R.id.dialog_ringtone_alarm).setOnClickListener(this);

        return root;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()){
            case R.id.dialog_ringtone_ringtone:{
                applyRingtone(RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case R.id.dialog_ringtone_notify:{
                applyRingtone(RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case R.id.dialog_ringtone_alarm:{
                applyRingtone(RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        // Runs for any click, including ids the switch does not match.
        dismissSafely();
    }

    public final void applyRingtone(int flag){
        int result = RingtoneUtils.setRingtone(track.getPath(), flag, track.getTitle());
        // 0 成功，3 缺少权限，2 不支持的文件类型，1 文件不存在
        switch (result){
            case 0:{
                ToastHelper.showResourceMessage(R.string.ringtone_setting_001);
                break;
            }
            case 3:{
                ToastHelper.showResourceMessage(R.string.ringtone_setting_002);
                // Code 3 shows a message and then asks for the permission; a result outside 0 to 3
                // shows no toast at all.
                PermissionUtils.request(true, null);
                break;
            }
            case 2:{
                ToastHelper.showMessage("Unsupported File Type");//unsupported
                break;
            }
            case 1:{
                ToastHelper.showMessage("File Not Found");
                break;
            }
        }
    }
}
