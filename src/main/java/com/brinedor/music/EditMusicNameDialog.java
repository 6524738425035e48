package com.brinedor.music;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brinedor.videoDownloadSimple.DBHelper;
import com.brinedor.videoDownloadSimple.MusicModel;
import com.brinedor.videoplayer.R;

import java.io.File;
import java.io.IOException;

/**
 * 修改音乐名弹窗
 *
 */
public class EditMusicNameDialog extends Dialog implements android.view.View.OnClickListener {
    MusicModel model;
    Context context;
    EditText layName;
    String oldname;
    private Button cancel;
    private Button ok;
    LocalMusicListFormat localFormat;
    boolean sendMsg = false;

    public EditMusicNameDialog(final Context context, LocalMusicListFormat localFormat, MusicModel model,
                               boolean sendMsg) {
        super(context, R.style.SelectFiledialog); // 设置style
        this.model = model;
        this.context = context;
        this.localFormat = localFormat;
        this.sendMsg = sendMsg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 设置弹窗的view 布局
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_music_name);
        layName = findViewById(R.id.new_mp3_name);

        // The field is prefilled only when the file exists. Otherwise oldname stays null and any
        // non-blank name counts as a change.
        if (model != null) {
            File file = new File(model.getNativeFileUrl());
            if (file.exists()) {
                // Without the extension, which the rename below keeps from the old path.
                String name = file.getName();
                oldname = name.lastIndexOf(".") > 0 ? name.substring(0, name.lastIndexOf(".")) : name;
                layName.setText(oldname);
            }
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(layName.getWindowToken(), 0);

        cancel = findViewById(R.id.btn_cancle);
        cancel.setOnClickListener(this);
        ok = findViewById(R.id.btn_ok);
        ok.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Cancel closes the dialog without touching the file, the model or the database.
        if (v.getId() == cancel.getId()) {
            dismiss();
        } else if (v.getId() == ok.getId()) {

            // A blank or whitespace-only name shows a toast and keeps the dialog open.
            if (layName.getText().toString().trim().equals("")){
                Toast.makeText(context,R.string.music_edit_name,Toast.LENGTH_SHORT).show();
                return;
            }

            // The dialog closes before renaming; a failed rename shows a toast.
            dismiss();
            String newName = layName.getText().toString().trim();


            // The text left exactly as prefilled counts as unchanged and skips the rename.
            if (oldname != null && oldname.equals(newName)) {
                return;
            }

            String oldPath = model.getNativeFileUrl();
            if (!oldPath.equals("")) {
                try {
                    File oldfile = new File(model.getNativeFileUrl());
                    // newPath keeps everything up to and including the last "/", and type keeps
                    // the last "." onwards. For example, "/sdcard/a/song.mp3" renamed to "hi"
                    // gives "/sdcard/a/hi.mp3". A path with no "." throws here, and the catch
                    // below reports it.
                    String newPath = oldPath.substring(0, oldPath.lastIndexOf("/") + 1);
                    String type = oldPath.substring(oldPath.lastIndexOf("."), oldPath.length());
                    String newnameurl = newPath + newName + type;
                    File newFile = new File(newnameurl);
                    // The model and database take the new path only once the file has it.
                    if (!oldfile.renameTo(newFile)) throw new IOException("rename failed: " + newnameurl);
                    model.setNativeFileUrl(newnameurl);
                    model.setTitle(newName);
                    DBHelper.getInstance(context).updateMusic(model);

                    // Without a localFormat, the list is not refreshed and no broadcast is sent,
                    // even when sendMsg is true.
                    if (localFormat != null) {
                        localFormat.doUpdateListView();

                        if (sendMsg) {
                            Intent intent = new Intent();
                            intent.putExtra("updateTitle", true);
                            intent.putExtra("title", newName);
                            intent.setAction("VIDEO_DOWNLOAD_ACTIVITY_SERVICE");
                            context.sendBroadcast(intent);
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.RenameFailed, Toast.LENGTH_SHORT).show();
                }
            }

        }

    }
}
