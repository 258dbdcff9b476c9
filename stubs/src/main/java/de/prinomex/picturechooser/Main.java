/*
 * Stand-in for the outside picture chooser (de.prinomex.picturechooser), which no package registry
 * serves. Lists the paths of the images in the media store; a click returns RESULT_OK with the
 * chosen file's path in the extra "imgPath" and finishes. Leaving without a choice gives
 * RESULT_CANCELED.
 */
package de.prinomex.picturechooser;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user pick an image file and returns its path as "imgPath".
 */
public class Main extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        final List<String> paths = new ArrayList<>();
        final Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    paths.add(c.getString(0));
                }
            }
            c.close();
        }
        Collections.sort(paths);

        final ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                setResult(RESULT_OK, new Intent().putExtra("imgPath", paths.get(position)));
                finish();
            }
        });
        setContentView(list);
    }
}
