package com.rentevio.smartclass.student;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentevio.common.utils.ImageUtils;
import com.rentevio.drawing.DrawingStateListener;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.model.Stroke;
import com.rentevio.drawing.model.TouchPoint;
import com.rentevio.drawing.utils.DisplayUtils;
import com.sddkt.smartclass.student.R;

import java.util.List;

/**
 * 图片浏览页面
 */
public class PhotoWallActivity extends AppCompatActivity implements DrawingStateListener {

    private DrawingView drawingView;
    private ImageView leftArrow, rightArrow;
    private String[] urls;
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        setContentView(R.layout.fragment_drawing);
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
        final View navLayout = getLayoutInflater().inflate(R.layout.photo_wall_nav, rootLayout, false);
        rootLayout.addView(navLayout);
        // 注册关闭按钮
        navLayout.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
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
            final int size = Math.round(DisplayUtils.dpToPx(48));
            final int padding = Math.round(DisplayUtils.dpToPx(8));
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            lp.leftMargin = -size;
            leftArrow = new ImageView(this);
            leftArrow.setBackgroundResource(R.drawable.bg_photo_wall_arrow);
            leftArrow.setImageDrawable(ImageUtils.getTintedDrawable(this, R.mipmap.ic_photo_wall_arrow, R.color.photo_wall_arrow));
            leftArrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            leftArrow.setPadding(padding, padding, padding, padding);
            leftArrow.setLayoutParams(lp);

            final FrameLayout conentLayer = findViewById(R.id.content);
            conentLayer.addView(leftArrow);
        }
        return leftArrow;
    }

    private View getRightArrow() {
        if (rightArrow == null) {
            final int size = Math.round(DisplayUtils.dpToPx(48));
            final int padding = Math.round(DisplayUtils.dpToPx(8));
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            lp.rightMargin = -size;
            rightArrow = new ImageView(this);
            rightArrow.setBackgroundResource(R.drawable.bg_photo_wall_arrow);
            rightArrow.setImageDrawable(ImageUtils.getTintedDrawable(this, R.mipmap.ic_photo_wall_arrow, R.color.photo_wall_arrow));
            rightArrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            rightArrow.setPadding(padding, padding, padding, padding);
            rightArrow.setLayoutParams(lp);
            rightArrow.setRotation(180);

            final FrameLayout conentLayer = findViewById(R.id.content);
            conentLayer.addView(rightArrow);
        }
        return rightArrow;
    }

    @Override
    public void onStrokeDown(Stroke stroke) {
        final List<TouchPoint> points = stroke.getPath().getPoints();
        final TouchPoint p = points.get(points.size() - 1);
        Log.e("down " + stroke.getId(), p.toString());
    }

    @Override
    public void onStrokeMove(Stroke stroke) {
        final List<TouchPoint> points = stroke.getPath().getPoints();
        final TouchPoint p = points.get(points.size() - 1);
        Log.e("move " + stroke.getId(), p.toString());
    }

    @Override
    public void onStrokeUp(Stroke stroke) {
        final List<TouchPoint> points = stroke.getPath().getPoints();
        final TouchPoint p = points.get(points.size() - 1);
        Log.e("up " + stroke.getId(), p.toString());
    }

    @Override
    public void onStrokeCancelled(Stroke stroke) {
        final List<TouchPoint> points = stroke.getPath().getPoints();
        final TouchPoint p = points.get(points.size() - 1);
        Log.e("cancelled " + stroke.getId(), "----");
    }

    @Override
    public void onMatrixChanged(Matrix matrix) {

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
    public void onEdgeDragStart() {
        getLeftArrow().setVisibility(hasPrevious() ? View.VISIBLE : View.INVISIBLE);
        getRightArrow().setVisibility(hasNext() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onLeftEdgeDrag(int x) {
        View v = getLeftArrow();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        lp.leftMargin = Math.min(x - lp.width, 0);
        v.setActivated(lp.leftMargin == 0);
        v.setLayoutParams(lp);
    }

    @Override
    public void onRightEdgeDrag(int x) {
        View v = getRightArrow();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        lp.rightMargin = Math.min(x - lp.width, 0);
        v.setActivated(lp.rightMargin == 0);
        v.setLayoutParams(lp);
    }

    @Override
    public void onEdgeDragEnd() {
        if (getLeftArrow().isActivated() && hasPrevious()) {
            showPrevious();
            return;
        }
        if (getRightArrow().isActivated() && hasNext()) {
            showNext();
        }
    }
}
