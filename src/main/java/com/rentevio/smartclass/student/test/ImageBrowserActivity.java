package com.rentevio.smartclass.student.test;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.utils.Util;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.OnDrawingStateListener;
import com.rentevio.drawing.model.DrawingStep;
import com.rentevio.drawing.util.Helper;
import com.rentevio.smartclass.student.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 图片浏览页面
 * <p>
 * Shows the image of the intent data (or of the "urls"/"index" extras); pulling the image past its
 * left or right edge brings in an arrow, and letting go with the arrow fully in shows the
 * previous or next image of the same folder.
 */
public class ImageBrowserActivity extends AppCompatActivity implements OnDrawingStateListener {

    private DrawingView drawingView;
    private ImageView leftArrow, rightArrow;
    private String[] urls;
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        setContentView(R.layout.student__fragment_drawing);
        drawingView = findViewById(R.id.drawingView);
        drawingView.setOnDrawingStateListener(this);
        drawingView.setDrawingEnabled(false);

        // 隐藏工具层
        final FrameLayout toolsLayer = findViewById(R.id.toolsLayer);
        toolsLayer.setVisibility(View.GONE);

        if (savedInstanceState != null) {
            urls = savedInstanceState.getStringArray("urls");
            index = savedInstanceState.getInt("index", -1);
        } else {
            // 初始化图片列表
            final Intent intent = getIntent();
            urls = intent.getStringArrayExtra("urls");
            index = intent.getIntExtra("index", -1);
            // FileManager.openUri hands over one image as the data: the list is its folder's images.
            if ((urls == null || urls.length <= 0) && intent.getData() != null) {
                loadFolderImages(intent.getData());
            }
            if (urls == null || urls.length <= 0) {
                index = -1;
                urls = null;
            } else if (index < 0 || index >= urls.length) {
                index = 0;
            }
        }
        if (urls != null && index != -1) {
            drawingView.setImageURI(Uri.parse(urls[index]));
        }

        // add navigation view
        final ViewGroup rootLayout = findViewById(android.R.id.content);
        final View navLayout = getLayoutInflater().inflate(R.layout.student__photo_wall_nav, rootLayout, false);
        rootLayout.addView(navLayout);
        // 注册关闭按钮
        navLayout.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sets urls to the images of the file's folder, sorted by name, and index to the file's place
     * among them. A Uri that is not a local file is shown alone.
     */
    private void loadFolderImages(Uri data) {
        urls = new String[]{data.toString()};
        index = 0;
        if (!ContentResolver.SCHEME_FILE.equals(data.getScheme()) || data.getPath() == null) {
            return;
        }
        final File file = new File(data.getPath());
        final File[] files = file.getParentFile() != null ? file.getParentFile().listFiles() : null;
        if (files == null) {
            return;
        }
        Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        final List<String> images = new ArrayList<>();
        int position = -1;
        for (File f : files) {
            if (f.isFile() && FileUtil.getMIMEType(FileUtil.getFileExt(f.getName())).startsWith("image/")) {
                if (f.getName().equals(file.getName())) {
                    position = images.size();
                }
                images.add(Uri.fromFile(f).toString());
            }
        }
        // Without the file itself among them (say it is gone), it stays alone.
        if (position != -1) {
            urls = images.toArray(new String[0]);
            index = position;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        drawingView.setOnDrawingStateListener(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putStringArray("urls", urls);
        outState.putInt("index", index);
    }

    private View getLeftArrow() {
        if (leftArrow == null) {
            final int size = Math.round(Helper.convertDpToPixels(48));
            final int padding = Math.round(Helper.convertDpToPixels(8));
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            lp.leftMargin = -size;
            leftArrow = new ImageView(this);
            leftArrow.setBackgroundResource(R.drawable.student__bg_photo_wall_arrow);
            leftArrow.setImageDrawable(Util.getTintDrawable(this, R.mipmap.student__ic_photo_wall_arrow, R.color.student__photo_wall_arrow));
            leftArrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            leftArrow.setPadding(padding, padding, padding, padding);
            leftArrow.setLayoutParams(lp);

            final FrameLayout conentLayer = findViewById(android.R.id.content);
            conentLayer.addView(leftArrow);
        }
        return leftArrow;
    }

    private View getRightArrow() {
        if (rightArrow == null) {
            final int size = Math.round(Helper.convertDpToPixels(48));
            final int padding = Math.round(Helper.convertDpToPixels(8));
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            lp.rightMargin = -size;
            rightArrow = new ImageView(this);
            rightArrow.setBackgroundResource(R.drawable.student__bg_photo_wall_arrow);
            rightArrow.setImageDrawable(Util.getTintDrawable(this, R.mipmap.student__ic_photo_wall_arrow, R.color.student__photo_wall_arrow));
            rightArrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            rightArrow.setPadding(padding, padding, padding, padding);
            rightArrow.setLayoutParams(lp);
            rightArrow.setRotation(180);

            final FrameLayout conentLayer = findViewById(android.R.id.content);
            conentLayer.addView(rightArrow);
        }
        return rightArrow;
    }

    @Override
    public void onStepCreated(DrawingStep step) {
    }

    @Override
    public void onStepChanged(DrawingStep step) {
    }

    @Override
    public void onStepOver(DrawingStep step) {
    }

    @Override
    public void onStepCancelled(DrawingStep step) {
    }

    @Override
    public void onTransform(Matrix matrix) {

    }

    @Override
    public void onClick() {
    }

    private boolean hasPrevious() {
        return urls != null && index > 0;
    }

    private boolean hasNext() {
        return urls != null && index < urls.length - 1;
    }

    private void showPrevious() {
        drawingView.reset();
        drawingView.setImageURI(Uri.parse(urls[--index]));
    }

    private void showNext() {
        drawingView.reset();
        drawingView.setImageURI(Uri.parse(urls[++index]));
    }

    @Override
    public void onTouchBegin() {
        getLeftArrow().setVisibility(hasPrevious() ? View.VISIBLE : View.INVISIBLE);
        getRightArrow().setVisibility(hasNext() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onFadeLeftEdge(int x) {
        View v = getLeftArrow();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        lp.leftMargin = Math.min(x - lp.width, 0);
        v.setActivated(lp.leftMargin == 0);
        v.setLayoutParams(lp);
    }

    @Override
    public void onFadeRightEdge(int x) {
        View v = getRightArrow();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        lp.rightMargin = Math.min(x - lp.width, 0);
        v.setActivated(lp.rightMargin == 0);
        v.setLayoutParams(lp);
    }

    @Override
    public void onTouchEnd() {
        if (getLeftArrow().isActivated() && hasPrevious()) {
            showPrevious();
            return;
        }
        if (getRightArrow().isActivated() && hasNext()) {
            showNext();
        }
    }
}
