package com.rentevio.smartclass.student;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.sddkt.smartclass.student.R;

/**
 * 批注界面
 */
public class DrawingActivity extends BaseActivity {
    private boolean isStaticFrame;

    /**
     * Back is ignored while a static frame is shown, and default handling applies otherwise.
     */
    @Override
    public void onBackPressed() {
        if(!isStaticFrame){
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_drawing);
        DrawingFragment drawingFragment = (DrawingFragment) getSupportFragmentManager().findFragmentById(R.id.drawingFragment);
        Intent intent = getIntent();
        // Defaults to false, which gives the plain image view with every tool.
        isStaticFrame = intent.getBooleanExtra("static_frame", false);
        // A static frame gets a white background and an image stretched with FIT_XY. The image,
        // rotate and redo tools are hidden.
        if (isStaticFrame) {
            drawingFragment.setCanvasBackground(android.R.color.white);
            drawingFragment.showImage(intent.getData(), ImageView.ScaleType.FIT_XY);
            drawingFragment.hideTools(
                    DrawingFragment.Tool.IMAGE,
                    DrawingFragment.Tool.ROTATE_CW,
                    DrawingFragment.Tool.ROTATE_CCW,
                    DrawingFragment.Tool.REDO
            );
        } else {
            drawingFragment.showImage(intent.getData());
        }
    }
}
