/*
 * Shows the current User's name, student number and photo, along with the version name and user
 * id, and lets the user edit them. Editing the photo takes two activity results. Tapping the photo
 * opens ImagePicker, and the picked URI is sent to uCrop for a square crop of at most 512×512
 * pixels written to .temp/<userId>.jpg. The crop output is then saved to User and the view is
 * redrawn. Name and student-number edits go through InputDialog and are saved only when non-empty.
 * The userPhotoTag extra chooses round or square background and mask images.
 */
package com.rentevio.smartclass.stuapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.common.glide.MaskTransformation;
import com.rentevio.smartclass.BaseActivity;
import com.rentevio.smartclass.InputDialog;
import com.rentevio.smartclass.student.album.ImagePicker;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;

public class UserCenterActivity extends BaseActivity {

    private static final int REQUEST_CODE_EDIT_PHOTO = 1001;

    /**
     * The value "circle" selects the circular background and mask, and any other value or none
     * selects the square ones.
     */
    static final String ARG_USER_PHOTO_TAG = "user_photo_tag";

    private String userPhotoTag;

    private TextView userNameTextView;
    private TextView studentIdTextView;
    private ImageView userPhotoImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        final Intent intent = getIntent();
        userPhotoTag = intent.getStringExtra(ARG_USER_PHOTO_TAG);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            TextView view = toolbar.findViewById(R.id.title);
            view.setText(getTitle());
        }
        TextView versionInfo = findViewById(R.id.versionInfo);
        if (versionInfo != null) {
            versionInfo.setText(getString(R.string.version_info) + BuildConfig.VERSION_NAME);
        }
        final TextView account = findViewById(R.id.account);
        if (account != null) {
            account.setText(User.getInstance(this).getUserId());
        }
        userPhotoImageView = findViewById(R.id.userPhoto);
        userPhotoImageView.setEnabled(true);
        userPhotoImageView.setOnClickListener(v -> {
            startActivityForResult(new Intent(v.getContext(), ImagePicker.class), REQUEST_CODE_EDIT_PHOTO);
        });
        userNameTextView = findViewById(R.id.userName);
        userNameTextView.setOnClickListener(v -> {
            toEditName(v.getContext());
        });
        studentIdTextView = findViewById(R.id.studentId);
        studentIdTextView.setOnClickListener(v -> {
            toEditStudentId(v.getContext());
        });
        updateUserInfo();
    }

    private void updateUserInfo() {
        final User user = User.getInstance(this);
        userNameTextView.setText(user.getUserName());
        final int photoBackgroundResId = "circle".equals(userPhotoTag) ? R.mipmap.student__ic_user_circle_photo_online : R.mipmap.student__ic_user_photo_online;
        userPhotoImageView.setBackgroundResource(photoBackgroundResId);
        String userPhoto = user.getUserPhoto();
        if (!TextUtils.isEmpty(userPhoto)) {
            userPhoto += (userPhoto.contains("?") ? "&" : "?") + "activity=UserCenterActivity";
            final int maskResId = "circle".equals(userPhotoTag) ? R.mipmap.student__ic_user_circle_photo_mask : R.mipmap.student__ic_user_photo_mask;
            RequestOptions options = new RequestOptions()
                    .transform(new MaskTransformation(userPhotoImageView.getContext(), maskResId));
            Glide.with(this).
                    load(userPhoto)
                    .apply(options)
                    .into(userPhotoImageView);
        } else {
            // Clears any earlier image and leaves the background resource as the placeholder.
            userPhotoImageView.setImageBitmap(null);
        }
        String studentId = user.getStudentId();
        if (studentId == null) {
            // A null student id is shown as an empty field, so the edit dialog opens blank.
            studentId = "";
        }
        studentIdTextView.setText(studentId);
    }

    private void toEditName(Context context) {
        final InputDialog dialog = new InputDialog(context);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(R.string.change_uname);
        dialog.setText(userNameTextView.getText().toString());
        dialog.setNegativeButton(android.R.string.cancel, v -> dialog.dismiss());
        dialog.setPositiveButton(android.R.string.ok, v -> {
            String text = dialog.getText().toString();
            // Empty input leaves the stored name unchanged. The text is not trimmed, so whitespace
            // alone is accepted.
            if (text.length() > 0) {
                User.getInstance(this).setUserName(text);
                userNameTextView.setText(text);
            }
        });
        dialog.show();
    }

    private void toEditStudentId(Context context) {
        final InputDialog dialog = new InputDialog(context);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(R.string.change_sid);
        dialog.setText(studentIdTextView.getText().toString());
        dialog.setNegativeButton(android.R.string.cancel, v -> dialog.dismiss());
        dialog.setPositiveButton(android.R.string.ok, v -> {
            String text = dialog.getText().toString();
            // Uses the same non-empty rule as the name editor, and an untrimmed value is saved as
            // typed.
            if (text.length() > 0) {
                User.getInstance(this).setStudentId(text);
                studentIdTextView.setText(text);
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // First step: a picked image starts the crop. A cancelled pick or a null URI leaves the
        // profile unchanged.
        if (requestCode == REQUEST_CODE_EDIT_PHOTO && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            if (uri != null) {
                cropImage(uri);
            }
        }
        // This is a separate if rather than an else, so the crop result is handled independently
        // of the picker branch above.
        if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == RESULT_OK && data != null) {
                Uri uri = UCrop.getOutput(data);
                if (uri != null) {
                    // Every crop writes to the same file path, so a nanosecond timestamp makes the
                    // stored URI differ each time. This stops a load keyed on the old string from
                    // showing the previous image.
                    onSetUserPhoto(Uri.parse(uri.toString() + "?time=" + System.nanoTime()));
                }
            } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
                Throwable t = UCrop.getError(data);
                if (t != null) {
                    t.printStackTrace();
                }
            }
        }
    }

    private void onSetUserPhoto(Uri uri) {
        User.getInstance(this).setUserPhoto(uri);
        handleTaskInForeground(this::updateUserInfo);
    }

    private void cropImage(Uri sourceUri) {
        File workingDirectory = new File(User.getWorkingDirectory(this), ".temp");
        // If .temp is neither an existing directory nor creatable, the crop silently does not
        // start.
        if (workingDirectory.isDirectory() || workingDirectory.mkdirs()) {
            String userId = User.getInstance(this).getUserId();
            File file = new File(workingDirectory, userId + ".jpg");
            Uri destinationUri = Uri.fromFile(file);
            UCrop.Options options = new UCrop.Options();
            // The arguments set the gestures for uCrop's scale, rotate and aspect-ratio tabs. All
            // three are SCALE, so none of the tabs allows a rotate gesture.
            options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.SCALE, UCropActivity.SCALE);
            // A 1:1 ratio and a 512-pixel cap keep the saved photo square and no larger than
            // 512×512.
            UCrop.of(sourceUri, destinationUri)
                    .withAspectRatio(1f, 1f)
                    .withMaxResultSize(512, 512)
                    .withOptions(options)
                    .start(this);
        }
    }
}
