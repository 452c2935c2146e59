/*
 * Freehand drawing screen that returns the finished image to its caller. onLayout wires the
 * pencil/eraser toggle and the clear button to the DrawingView. The send menu action calls
 * saveImage, which writes the view's drawing cache as a PNG to external storage. saveImage then
 * returns the file path under IMAGE_PATH with RESULT_OK and finishes; on a write failure it shows
 * an alert and finishes without a result.
 */
package in.priravex.app.message;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import in.priravex.app.R;
import in.priravex.app.utils.BaseActionBarActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DrawingActivity extends BaseActionBarActivity {
    public static String IMAGE_PATH = "image_path";
    private ImageView btnPencilEraser, btnClear;
    private DrawingView viewDrawing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing);
    }

    @Override
    protected void onLayout() {
        viewDrawing = (DrawingView) findViewById(R.id.viewDrawing);
        btnPencilEraser = (ImageView) findViewById(R.id.btnPencilEraser);
        btnPencilEraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button icon shows the mode a tap switches to: the eraser icon while drawing,
                // and the pencil icon while erasing.
                if (viewDrawing.isEraserActive()) {
                    viewDrawing.deactivateEraser();
                    btnPencilEraser.setImageResource(R.drawable.ic_eraser);
                } else {
                    viewDrawing.activateEraser();
                    btnPencilEraser.setImageResource(R.drawable.ic_editor_mode_edit);
                }
            }
        });

        btnClear = (ImageView) findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the whole canvas; the current pencil or eraser mode is not changed here.
                viewDrawing.reset();
            }
        });
    }

    public void saveImage() {
        // The drawing cache must be enabled before getDrawingCache returns the rendered bitmap.
        viewDrawing.setDrawingCacheEnabled(true);
        //attempt to save
        String fileName = "handrawing.png";
        Bitmap bm = viewDrawing.getDrawingCache();
        File fPath = Environment.getExternalStorageDirectory();
        File f = new File(fPath, fileName);
        try {
            FileOutputStream strm = new FileOutputStream(f);
            // PNG is lossless, so Android ignores the quality argument of 80.
            bm.compress(Bitmap.CompressFormat.PNG, 80, strm);
            strm.close();
            Log.v(tag, f.getAbsolutePath());
            Intent intent = new Intent();
            intent.putExtra(IMAGE_PATH, f.getAbsolutePath());
            setResult(RESULT_OK, intent);
            finish();
        } catch (IOException e) {
            e.printStackTrace();
            alert("Unable to save the drawing due to " + e.getMessage());
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_drawing, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The send action both saves the drawing and closes the screen.
        if (id == R.id.action_send) {
            saveImage();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }
}
