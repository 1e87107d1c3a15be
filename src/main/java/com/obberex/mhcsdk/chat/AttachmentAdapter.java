/*
 * Lists attachments in a RecyclerView and picks an image row or a file row for each item from its
 * MIME type. File rows show the attachment name and pass taps to the supplied callback.
 */
package com.obberex.mhcsdk.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obberex.mhcsdk.R;

import java.util.List;

public class AttachmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface Callback { void onAttachmentClick(Attachment attachment); }
    /**
     * The list is held by reference, not copied, so later changes to it show only after the
     * adapter is notified.
     */
    private final List<Attachment> data;
    private final Callback cb;
    private static final int VIEW_IMG = 1;
    private static final int VIEW_FILE = 2;

    public AttachmentAdapter(List<Attachment> data, Callback cb) {
        this.data = data;
        this.cb = cb;
    }

    @Override public int getItemViewType(int position) {
        // Example: mime "image/png" gives VIEW_IMG, while "application/pdf" or a null mime gives
        // VIEW_FILE.
        return data.get(position).isImage() ? VIEW_IMG : VIEW_FILE;
    }

    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        // Any view type other than VIEW_IMG, VIEW_FILE included, gets the file layout.
        if (viewType == VIEW_IMG) {
            View v = inf.inflate(R.layout.item_attachment_image, parent, false);
            return new ImgVH(v);
        } else {
            View v = inf.inflate(R.layout.item_attachment_file, parent, false);
            return new FileVH(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Attachment a = data.get(position);
        if (holder instanceof ImgVH) {
            // image thumbnails are not bound
        } else if (holder instanceof FileVH) {
            FileVH vh = (FileVH) holder;
            vh.name.setText(a.getName());
            // The listener is set again on each bind because holders are reused; the lambda
            // captures this position's attachment, so a recycled row reports the item it currently
            // shows.
            vh.itemView.setOnClickListener(v -> cb.onAttachmentClick(a));
        }
    }

    /**
     * A null list yields an empty adapter, so no position is ever requested from it.
     */
    @Override public int getItemCount() { return data == null ? 0 : data.size(); }

    static class ImgVH extends RecyclerView.ViewHolder {
        ImageView img;
        ImgVH(@NonNull View v) { super(v); img = v.findViewById(R.id.imgThumb); }
    }
    static class FileVH extends RecyclerView.ViewHolder {
        TextView name;
        FileVH(@NonNull View v) { super(v); name = v.findViewById(R.id.txtName); }
    }
}
