/*
 * Shows a mixed list of network browsing entries: UPnP devices, UPnP containers and items, SMB
 * files and shares. getView labels each entry by its runtime type. The list can be replaced with
 * setItems or changed in place with add, addAll, insert, remove and clear, each of which notifies
 * the list view. clearShares instead rebuilds the list without its Share entries.
 */
package com.drataza.cinexplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.smb.Share;
import com.drataza.cinexplayer.upnp.UPNPDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jcifs.smb.SmbFile;

import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

public class NetworkItemAdapter extends BaseAdapter {
    private static final String TAG = "UPNPAdapter";
    private Context mContext;
    private List<Object> mItems = new ArrayList<Object>();

    private LayoutInflater mInflater;

    public NetworkItemAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    public void setItems(List<Object> items) {
        mItems = items;
        notifyDataSetChanged();
    }
    
    /**
     * Copies every non-Share entry into a new list, then empties the old list object before
     * switching to the new one, so a list handed in through setItems ends up empty. This method
     * does not call notifyDataSetChanged itself.
     */
    public void clearShares() {
    	List<Object> newItems = new ArrayList<Object>();
    	for ( Object item : mItems ) {
    		if ( ! (item instanceof Share) ) {
    			newItems.add(item);
    		}
    	}
    	mItems.clear();
    	mItems = newItems;
    }
    
    /**
     * Finds the item through indexOf, which uses equals, and returns -1 when it is absent.
     */
    public int getPosition(Object item) {
    	return mItems.indexOf(item);
    }

    public void remove(Object device) {
    	mItems.remove(device);
        notifyDataSetChanged();
    }
    
    public void add(Object device) {
    	mItems.add(device);
        notifyDataSetChanged();
    }
    
    public void addAll(Collection device) {
    	mItems.addAll(device);
        notifyDataSetChanged();
    }

    /**
     * The position must be from 0 to getCount() inclusive, or List.add throws
     * IndexOutOfBoundsException.
     */
    public void insert(Object device, int position) {
    	mItems.add(position, device);
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }
    
    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id shifts when items are inserted or removed before it.
        return position;
    }
    
    static class ViewHolder {
        private TextView name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = mInflater.inflate(R.layout.network_item, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) row.findViewById(R.id.name);
            row.setTag(viewHolder);
        }

        Object item = getItem(position);
        if (item != null) {
            ViewHolder viewHolder = (ViewHolder) row.getTag();
            // The type checks run in order. An item of none of these types leaves whatever text
            // the recycled row already had.
            if ( item instanceof UPNPDevice ) {
            	UPNPDevice dev = (UPNPDevice)item;
            	viewHolder.name.setText(dev.getDevice().getDetails().getFriendlyName());
            } else if ( item instanceof Container ) {
            	viewHolder.name.setText(((Container)item).getTitle());
            } else if ( item instanceof Item ) {
            	viewHolder.name.setText(((Item)item).getTitle());
            } else if ( item instanceof SmbFile ) {
            	viewHolder.name.setText(((SmbFile)item).getName());
            } else if ( item instanceof Share ) {
            	// Shares are labelled by their path, while SMB files above are labelled by name.
            	viewHolder.name.setText(((Share)item).getPath());
            }
        }
        return row;
    }
}
