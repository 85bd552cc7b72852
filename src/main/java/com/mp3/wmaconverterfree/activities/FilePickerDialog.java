/*
 * Lets the user browse readable directories and pick one as an output folder. onCreateDialog picks
 * a start folder from the saved preference, then navigateTo fills the list with the subdirectories
 * of currentDir. Tapping an entry resolves it through resolveEntry and navigates again, so
 * currentDir is the state shared by the list, the title and the OK button. OK reports currentDir
 * to the listener, and on KitKat and later an extra button reports a storage root found in
 * onCreate. setListener has to be called before the dialog is shown, since both buttons call the
 * listener directly.
 */
package com.mp3.wmaconverterfree.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mp3.wmaconverterfree.AppPrefs;
import com.mp3.wmaconverterfree.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class FilePickerDialog extends DialogFragment {

    /**
     * Receives the chosen directory; set through setListener.
     */
    private DirectoryListener listener;

    /**
     * Directory being shown. navigateTo sets it before its existence check, so it can name a
     * folder that is not on disk.
     */
    private File currentDir;

    private TextView titleView;
    private ListView listView;

    private String[] storageRoots;

    /**
     * Maps a list entry to a File: ".." goes to the parent of currentDir, and any other name is
     * taken as a child, e.g. "Music" under /sdcard gives /sdcard/Music.
     */
    private File resolveEntry(final String entry) {
        File f;
        if (entry.equals("..")) {
            f = currentDir.getParentFile();
        } else {
            f = new File(currentDir, entry);
        }
        return f;
    }

    /**
     * If the directory does not exist, only currentDir changes and the old list and title stay on
     * screen.
     */
    private void navigateTo(File directory) {
        currentDir = directory;

        if (!directory.exists()) {
            return;
        }

        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File path) {
                // Only readable directories are listed, so plain files never appear.
                return (path.isDirectory() && path.canRead());
            }
        };

        File[] directories = directory.listFiles(filter);
        // listFiles returns null when the directory can't be listed, so an empty array is used and
        // the list just shows no folders.
        if (directories == null) {
            directories = new File[0];
        }

        String[] list;
        int idx;
        // ".." is offered only when a parent exists and is writable, so at the root or under a
        // read-only parent the user cannot go up. With 3 subfolders plus "..", the array has 4
        // slots and the names fill slots 1 to 3.
        if (directory.getParentFile() == null || !directory.getParentFile().canWrite()) {
            idx = 0;
            list = new String[directories.length];
        } else {
            idx = 1;
            list = new String[directories.length + 1];
            list[0] = "..";
        }
        Arrays.sort(directories);
        for (File f : directories) {
            list[idx++] = f.getName();
        }
        if (listView != null) {
            listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view;
                    textView.setSingleLine(true);
                    return view;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String selection = (String) listView.getItemAtPosition(position);
                    final File newDir = resolveEntry(selection);

                    // The entry is followed only if it resolves to a directory.
                    if (newDir.isDirectory()) {
                        try {
                            navigateTo(newDir);
                        } catch (Exception e) {
                            navigateTo(Environment.getExternalStorageDirectory());
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        if (titleView != null) {
            titleView.setText(currentDir.getPath());
        }
    }

    /**
     * Turns storage directories into absolute paths and drops null slots. Null or empty input
     * gives an empty array, and input [primary, sd] gives just the sd path.
     */
    private static String[] toPathList(File[] files) {
        String[] list;
        if (files == null || files.length == 0) {
            list = new String[0];
        } else {
            ArrayList<String> paths = new ArrayList<>();
            // the first entry is skipped
            for (int i = 1; i < files.length; i++) {
                if (files[i] != null) {
                    paths.add(files[i].getAbsolutePath());
                }
            }
            list = paths.toArray(new String[paths.size()]);
        }
        return list;
    }

    public FilePickerDialog setListener(DirectoryListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // getExternalFilesDirs exists from KitKat on. On older versions storageRoots stays null
        // and no SD card button is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] files = getActivity().getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
            storageRoots = toPathList(files);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dir_picker_dialog, null);

        titleView = (TextView) view.findViewById(R.id.dialog_title);
        listView = (ListView) view.findViewById(R.id.dialog_listView);

        String defaultPath = AppPrefs.getOutputFolder(getActivity());
        // A saved folder inside the app's own package directory, or one that no longer exists, is
        // replaced by the external storage root.
        if (defaultPath.contains(getActivity().getPackageName()) || !new File(defaultPath).exists()) {
            navigateTo(Environment.getExternalStorageDirectory());
        } else {
            navigateTo(new File(defaultPath));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onDirectorySelected(currentDir);
            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // storageRoots[0] is the second directory returned by getExternalFilesDirs, because
        // toPathList drops the first one, which is primary storage.
        if (storageRoots != null && storageRoots.length != 0) {
            builder.setNeutralButton(R.string.sd_card, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reports the storage root itself, not currentDir.
                    listener.onDirectorySelected(new File(storageRoots[0]));
                }
            });
        }

        return builder.create();
    }

    /**
     * Implemented by the host to receive the picked directory.
     */
    interface DirectoryListener {
        void onDirectorySelected(File directory);
    }

}
