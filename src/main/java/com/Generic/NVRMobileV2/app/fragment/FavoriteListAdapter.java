/*
 * Shows each object in a JSON favorites array as a row with its "favorite_name" and an edit
 * button. The edit button opens EditFavoriteActivity with the row's position in the
 * "edit_favorite_no" extra. The array is kept by reference, so the row count follows its current
 * length.
 */
package com.Generic.NVRMobileV2.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Generic.NVRMobileV2.R;
import com.Generic.NVRMobileV2.app.activity.EditFavoriteActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteListAdapter extends BaseAdapter {
    private Context mContext;
    private JSONArray mFavoriteArray;

    public FavoriteListAdapter(Context context,JSONArray array){
        mContext =context;
        mFavoriteArray = array;
    }

    @Override
    public int getCount() {
        return mFavoriteArray.length();
    }

    /**
     * Returns null when the element at the position isn't a JSON object, after printing the
     * exception.
     */
    @Override
    public JSONObject getItem(int position) {
        try {
            return mFavoriteArray.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows are identified only by position.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View itemView;
        if(convertView == null){
            itemView = LayoutInflater.from(mContext).inflate(R.layout.list_main_item,null);
        }else{
            itemView = convertView;
        }

        TextView mNameView = (TextView) itemView.findViewById(R.id.nvr_name);
        TextView mProtocalView = (TextView) itemView.findViewById(R.id.nvr_addr);
        ImageButton mEditImageButton = (ImageButton) itemView.findViewById(R.id.nvr_edit);
        // The shared row layout's address line is hidden and its edit button shown, so both are
        // reset on every bind.
        mProtocalView.setVisibility(View.GONE);
        mEditImageButton.setVisibility(View.VISIBLE);

        try {
            // When "favorite_name" is missing, the exception is printed and a recycled row keeps
            // its previous name.
            mNameView.setText(mFavoriteArray.getJSONObject(position).getString("favorite_name"));

        } catch (JSONException e) {
            e.printStackTrace();
        }




        // A new listener is set on every bind, replacing the one from a recycled view, so the
        // button always opens the favorite at this row's position.
        mEditImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, EditFavoriteActivity.class);
                intent.putExtra("edit_favorite_no", position);
                mContext.startActivity(intent);
            }
        });


        return itemView;
    }
}
