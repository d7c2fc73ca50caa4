/*
 * Browses folders one level at a time by rebuilding the same list in place, so no new screen is
 * opened per folder. showDir sets mDir and refills mFolders, and onListItemClick reads both of
 * them. The shown list is a copy of mFolders with one header row in front, so every list position
 * is one more than its index in mFolders.
 */
package net.evrolio.rgss;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the folders under the extra "startDir". Tapping one opens it; the first item returns the
 * folder shown as the extra "chosenDir" with RESULT_OK. Back cancels.
 */
public class DirectoryPicker extends ListActivity {
    private File mDir;
    private List<String> mFolders = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showDir(new File(getIntent().getStringExtra("startDir")));
    }

    private void showDir(File dir) {
        mDir = dir;
        // The same list is reused for every folder, so it is emptied first; otherwise the previous
        // folder's names would stay and shift the positions.
        mFolders.clear();

        File[] folders = dir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        // listFiles returns null when the path is not a directory or cannot be read; the list then
        // holds only the choose row.
        if (folders != null) {
            for (File folder : folders) {
                mFolders.add(folder.getName());
            }
        }
        Collections.sort(mFolders);

        // The header goes into a copy so that mFolders keeps the same order as the rows. For
        // example, row 3 maps to mFolders index 2.
        List<String> items = new ArrayList<String>(mFolders);
        items.add(0, "Choose " + dir.getAbsolutePath());
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (position == 0) {
            setResult(RESULT_OK, new Intent().putExtra("chosenDir", mDir.getAbsolutePath()));
            finish();
        } else {
            showDir(new File(mDir, mFolders.get(position - 1)));
        }
    }
}
