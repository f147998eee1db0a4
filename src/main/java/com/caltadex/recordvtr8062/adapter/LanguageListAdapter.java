package com.caltadex.recordvtr8062.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;

/**
 * Lists language names and shows a check mark only on the row at the index chosen when the adapter
 * was built. Rows reuse their child views through a holder kept in each row's tag.
 */
public class LanguageListAdapter extends BaseAdapter {
    private Context mContext;
    private String[] languages;
    /**
     * Set only at construction; an index outside the array marks no row.
     */
    private int chooseItem;

    public LanguageListAdapter(Context context, String[] languages, int chooseItem) {
        this.mContext = context;
        this.languages = languages;
        this.chooseItem = chooseItem;

    }

    @Override
    public int getCount() {
        return languages == null ? 0 : languages.length;
    }

    @Override
    public Object getItem(int position) {
        return languages[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.language_list_item, null);
            mHolder = new ViewHolder();
            convertView.setTag(mHolder);

            mHolder.languageTitle = convertView.findViewById(R.id.languageTitle);
            mHolder.languageCheckImg = convertView.findViewById(R.id.languageCheckImg);
        } else {
            // A recycled row gets its holder back through the tag set when it was inflated.
            mHolder = (ViewHolder) convertView.getTag();
        }

        mHolder.languageTitle.setText(languages[position]);
        // Both branches set visibility, since a recycled row may still carry the mark from another
        // position.
        if (position == chooseItem) {
            mHolder.languageCheckImg.setVisibility(View.VISIBLE);
        } else {
            mHolder.languageCheckImg.setVisibility(View.GONE);
        }

        return convertView;
    }

    class ViewHolder {
        TextView languageTitle;
        ImageView languageCheckImg;
    }
}
