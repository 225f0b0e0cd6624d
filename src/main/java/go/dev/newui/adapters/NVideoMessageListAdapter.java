/*
 * Renders chat-style NMessage rows through an ArrayAdapter, reusing row views by keeping a
 * MessageHolder in each view's tag. getView picks the bubble background and text colour from
 * message.type and sets the text. It shows a gift icon, looked up by name, when the message
 * carries a gift id.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.models.NMessage;
import go.dev.newui.utility.AppUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NVideoMessageListAdapter extends ArrayAdapter<NMessage> {

    /**
     * Layout inflated for each new row; its XML must contain txtMessage, imgGiftIcon and a
     * LinearLayout with the id layout.
     */
    private int resourceId;

    public NVideoMessageListAdapter(Context context, int resourceId, List<NMessage> items) {
        super(context, resourceId, items);
        this.resourceId = resourceId;
    }

    static class MessageHolder {
        public TextView txtMessage;
        public ImageView imgGiftIcon;
        public LinearLayout layout;
        /**
         * The txtMessage layout params, fetched once per row view, then changed on each bind and
         * set back on the view.
         */
        public LinearLayout.LayoutParams params;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageHolder holder = null;
        // A new row view has its children looked up once and stored as the tag, and a reused view
        // reads them back from the tag.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(resourceId, parent, false);

            holder = new MessageHolder();
            holder.txtMessage = (TextView)convertView.findViewById(R.id.txtMessage);
            holder.imgGiftIcon = (ImageView)convertView.findViewById(R.id.imgGiftIcon);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
            holder.params = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();

            convertView.setTag(holder);
        } else {
            holder = (MessageHolder)convertView.getTag();
        }

        if(getItem(position) != null && position < getCount()) {
            NMessage message = getItem(position);

            // type selects between the two bubble styles, and both branches set background and
            // colour, so a reused row never mixes styles.
            if(message.type) {
                holder.params.gravity = Gravity.LEFT;
                holder.layout.setBackgroundResource(R.drawable.row_video_message_bg_left);
                holder.txtMessage.setTextColor(Color.parseColor("#f1f1f1"));
            }
            else {
                holder.params.gravity = Gravity.LEFT;
                holder.layout.setBackgroundResource(R.drawable.row_video_message_bg);
                holder.txtMessage.setTextColor(Color.parseColor("#454545"));
            }
            // Setting the changed params back makes the view apply the gravity change.
            holder.txtMessage.setLayoutParams(holder.params);
            holder.txtMessage.setText(message.content);

            if(message.isGift && !StringUtils.isEmpty(message.giftId)){
                holder.imgGiftIcon.setVisibility(View.VISIBLE);
                // The drawable is resolved by name: giftId "7" looks up "gift_7" through
                // AppUtil.getDrawableByName.
                holder.imgGiftIcon.setImageResource(AppUtil.getDrawableByName(BaseActivity.instance,"gift_" + message.giftId));
            }
            else{
                // Hidden for messages without a gift and for gifts that have no id.
                holder.imgGiftIcon.setVisibility(View.GONE);
            }
        }

        return convertView;
    }
}
