/*
 * Shows the messages of one conversation with sticky date headers from the StickyListHeaders
 * library. Every row inflates one layout that holds both an incoming half and an outgoing half.
 * For each message one half is shown and the other is hidden, and only outgoing messages show a
 * read or sent tick. The library groups adjacent rows by getHeaderId and asks getHeaderView to
 * draw one date header for each group.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.models.NMessage;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class NMessageAdapter extends ArrayAdapter<NMessage> implements StickyListHeadersAdapter {

	public NMessageAdapter(Context context, int resource, List<NMessage> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A position beyond the data returns the given view unchanged, which is null when the list
        // offered no recycled row.
        if (position >= getCount()) return convertView;
        final MessageHolder holder;
        // The item is fetched before the row is inflated, but it is checked for null only after
        // the holder is ready.
        final NMessage message = getItem(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is fixed and ignores the resource passed to the constructor, because one
            // layout serves both directions.
            convertView = inflater.inflate(R.layout.row_message_coming, parent, false);
            holder = new MessageHolder();
            holder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
            holder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
            holder.txtContentOut = (TextView) convertView.findViewById(R.id.txtContentOut);
            holder.txtTimeOut = (TextView) convertView.findViewById(R.id.txtTimeOut);
            holder.layoutIn = (LinearLayout) convertView.findViewById(R.id.layoutIn);
            holder.layoutOut = (LinearLayout) convertView.findViewById(R.id.layoutOut);
            holder.imgReadStatus = (ImageView) convertView.findViewById(R.id.imgReadStatus);
            convertView.setTag(holder);
        } else {
            holder = (MessageHolder) convertView.getTag();
        }

        // A null message returns the row unbound, so a recycled row keeps whatever it showed
        // before.
        if (message == null) return convertView;

        // type true means incoming: the in half is shown and the out half hidden, and false does
        // the reverse.
        if (message.type) {
        	holder.layoutIn.setVisibility(View.VISIBLE);
        	// Both halves get their visibility set on every bind, because a recycled row may have
        	// shown the opposite direction.
        	holder.layoutOut.setVisibility(View.GONE);

        	holder.txtContent.setText(message.content);
        	holder.txtTime.setText(message.time);
        } else {
        	holder.layoutIn.setVisibility(View.GONE);
        	holder.layoutOut.setVisibility(View.VISIBLE);

        	holder.txtContentOut.setText(message.content);
        	holder.txtTimeOut.setText(message.time);

            // The tick image changes only on the outgoing branch, since the incoming half has no
            // read-status view.
            if (message.isRead)
                holder.imgReadStatus.setImageResource(R.mipmap.ic_message_double_check);
            else
                holder.imgReadStatus.setImageResource(R.mipmap.ic_message_check);
        }

        // Web links are made clickable only in the incoming text view; the outgoing text view is
        // left plain.
        Linkify.addLinks(holder.txtContent, Linkify.WEB_URLS);
        
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final HeaderViewHolder holder;
        // Unlike getView, this method has no bounds or null check, so the position must point at a
        // real, non-null message.
        final NMessage model = getItem(position);
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.row_message_date_header, parent, false);
            holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // The header shows the date of the message at this position, so a group's header is right
        // for all its rows only when messages with one getUniqId share one date.
        holder.txtDate.setText(model.date);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Adjacent rows that return the same id are drawn under a single header.
        return getItem(position).getUniqId();
    }

    static class MessageHolder {
    	public TextView txtContent, txtContentOut, txtTime, txtTimeOut;
    	public LinearLayout layoutIn, layoutOut;
        public ImageView imgReadStatus;
    }

    /**
     * Not static, so each header holder keeps a reference to its adapter.
     */
    class HeaderViewHolder {
        TextView txtDate;
    }
}
