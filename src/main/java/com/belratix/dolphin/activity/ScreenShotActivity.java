package com.belratix.dolphin.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.belratix.base.activity.CallCenter;

/** Shows a picture of the game screen as it is now; a tap closes it. */
public class ScreenShotActivity extends S8Activity {

    @Override
    protected void onCreate() {
        View screen = CallCenter.getGameActivity().getWindow().getDecorView();
        // Bitmap.createBitmap rejects a width or height of 0, which the game screen reports before
        // it has been laid out. Such a screen gives a 1 by 1 picture.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        // The window's decor view is drawn, so the picture holds everything in the game window,
        // bars and dialogs drawn in it included.
        screen.draw(new Canvas(shot));
        ImageView image = new ImageView(this);
        image.setImageBitmap(shot);
        image.setOnClickListener(v -> finish());
        setContentView(image);
    }
}
