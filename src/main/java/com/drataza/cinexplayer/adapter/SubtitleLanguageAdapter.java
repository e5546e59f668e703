package com.drataza.cinexplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.subtitles.SubtitleLanguage;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the languages of the OpenSubtitles search results, each as "language (number of
 * subtitles)". Uses the row of the subtitle list that follows it in the same dialog.
 */
public class SubtitleLanguageAdapter extends BaseAdapter {
	private List<SubtitleLanguage> mLanguages = new ArrayList<SubtitleLanguage>();

	private final LayoutInflater mInflater;

	public SubtitleLanguageAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setLanguages(List<SubtitleLanguage> languages) {
		mLanguages = languages;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mLanguages.size();
	}

	@Override
	public Object getItem(int position) {
		return mLanguages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		private TextView name;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = mInflater.inflate(R.layout.open_subtitle_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = (TextView) row.findViewById(R.id.name);
			// The row's download count and rating lines have nothing to show for a language
			row.findViewById(R.id.count).setVisibility(View.GONE);
			row.findViewById(R.id.rating).setVisibility(View.GONE);
			row.setTag(viewHolder);
		}

		SubtitleLanguage language = (SubtitleLanguage) getItem(position);
		if (language != null) {
			ViewHolder viewHolder = (ViewHolder) row.getTag();
			viewHolder.name.setText(language.getLanguage() + " (" + language.getCount() + ")");
		}
		return row;
	}
}
