/*
 * Lists saved code files from the app's external files directory in a dialog, using a
 * RecyclerView. onCreate reads an optional column count. onCreateView keeps the files whose
 * extension matches codeLanguage, which the constructor sets to "java", so ".java" by default. It
 * then gives that list and the host listener to MySavedFileRecyclerViewAdapter. The host must
 * implement OnListFragmentInteractionListener: onAttach enforces this, and onDetach clears the
 * listener.
 */
package com.altevo.easycoder;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookSdk;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class SavedFileFragment extends AppCompatDialogFragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * A value of 1 or less gives a single-column list, and anything larger gives a grid with that
     * many columns.
     */
    private int mColumnCount = 1;
    String codeLanguage;
    private OnListFragmentInteractionListener mListener;


    public SavedFileFragment() {
        // Default language
        codeLanguage = "java";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getInt returns 0 when the key is absent, and 0 still gives the linear layout.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // requireNonNull throws when the fragment is not shown as a dialog, because getDialog is
        // then null.
        Objects.requireNonNull(getDialog()).setTitle("File List");

        View view = inflater.inflate(R.layout.fragment_savedfile_list, container, false);

        // null while shared storage is unavailable
        File saveDir = FacebookSdk.getApplicationContext().getExternalFilesDir(null);
        Log.d("savePath", String.valueOf(saveDir));

        ArrayList<File> fileList = new ArrayList<>();

        try {
            // If the directory is missing or unavailable, the user gets a toast and a "No Saved
            // Files" title, and an empty list is still shown.
            if (saveDir != null && saveDir.exists()){
                File[] fileArray = saveDir.listFiles();
                // If listFiles returns null, the loop's NullPointerException is caught below and
                // the list stays empty.
                for (File file: fileArray) {
                    // Only top-level files are checked, and endsWith is case-sensitive. So under
                    // the default language "Main.java" is listed, but "Main.JAVA" and "a.py" are
                    // not.
                    if (codeLanguage.equals("python")) {
                        if (file.getName().endsWith(".py"))
                            fileList.add(file);
                    } else if (codeLanguage.equals("web")){
                        if (file.getName().endsWith(".web"))
                            fileList.add(file);
                    }else {
                        if (file.getName().endsWith(".java"))
                            fileList.add(file);
                    }
                }
            } else {
                Toast.makeText(getContext(), "No files have been saved yet", Toast.LENGTH_SHORT).show();
                getDialog().setTitle("No Saved Files");
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        // The layout manager and adapter are set only when the inflated root is itself a
        // RecyclerView. Otherwise the view is returned without them.
        if (view instanceof RecyclerView){
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            recyclerView.setAdapter(new MySavedFileRecyclerViewAdapter(fileList, mListener));
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is checked here so that a host that doesn't implement the interface fails as
        // soon as it attaches, not later when the list is used.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(File file, boolean save);
    }
}
