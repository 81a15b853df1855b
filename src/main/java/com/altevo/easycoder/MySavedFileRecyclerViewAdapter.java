package com.altevo.easycoder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altevo.easycoder.SavedFileFragment.OnListFragmentInteractionListener;

import java.io.File;
import java.util.List;

/**
 * A row per saved file: tapping the row opens the file, its delete button deletes it.
 */
public class MySavedFileRecyclerViewAdapter extends RecyclerView.Adapter<MySavedFileRecyclerViewAdapter.ViewHolder> {

    private final List<File> mValues;
    private final OnListFragmentInteractionListener mListener;

    public MySavedFileRecyclerViewAdapter(List<File> items, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_savedfile, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mNameView.setText(holder.mItem.getName());

        holder.mView.setOnClickListener(v -> {
            if (mListener != null)
                mListener.onListFragmentInteraction(holder.mItem, false);
        });
        holder.mDeleteView.setOnClickListener(v -> {
            if (mListener != null)
                mListener.onListFragmentInteraction(holder.mItem, true);
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mNameView;
        final View mDeleteView;
        File mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mNameView = view.findViewById(R.id.fileNameText);
            mDeleteView = view.findViewById(R.id.deleteFileBtn);
        }
    }
}
