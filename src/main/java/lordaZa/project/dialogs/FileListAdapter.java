/*
 * Feeds the save-file list to a list view, reading both count and items live from SaveFileManager.
 * Each row is bound by passing its position to a FileItemView, which draws the name itself.
 */
package lordaZa.project.dialogs;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import lordaZa.project.storage.SaveFileManager;

class FileListAdapter extends BaseAdapter {
	private float rowHeight = 50;
	private Context context;


	public FileListAdapter(Context context)
	{
		super();

		rowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rowHeight, context.getResources()
				.getDisplayMetrics());
		this.context = context;
	}

	@Override
	public int getCount()
	{
		return SaveFileManager.getInstance().getSaveFiles().size();
	}

	@Override
	public Object getItem(int pos)
	{
		return SaveFileManager.getInstance().getSaveFiles().get(pos);
	}

	@Override
	public long getItemId(int pos)
	{
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent)
	{
		FileItemView item = (FileItemView) view;
		if (item == null)
		{
			item = new FileItemView(context);
			// Only newly created rows get layout params; recycled rows keep theirs. The height is
			// 50 dp in pixels and the width is copied from the parent's params.
			item.setLayoutParams(new AbsListView.LayoutParams(parent.getLayoutParams().width, (int) rowHeight));
		}
		item.setIndex(pos);

		return item;
	}
}
