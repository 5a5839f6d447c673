/*
 * Adapter for a file browser list that keeps its own sorted list of files and not ArrayAdapter's
 * storage. add drops files whose extension matches no filter and inserts the rest so that
 * directories come first and names ascend. getItem and getCount read that list, and getView fills
 * a file_line row with the file's name and icon.
 */
package app.core;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.garrarix.app.AppUtils;
import net.garrarix.app.R;

public class FileListAdapter extends ArrayAdapter<File>
{
  /**
   * getItem and getCount read only this list; ArrayAdapter's own list is never filled because add
   * does not call super.
   */
  private ArrayList<File> files = new ArrayList<>();
  /**
   * Extensions with a leading dot, e.g. ".txt"; null accepts every file, and an entry without a
   * leading dot never matches.
   */
  String[] filters;

  //---------------------------------------------------------------------------
  public FileListAdapter(Activity context, String[] filters)
  {
    super(context, 0);
    this.filters = filters;
  }

  //---------------------------------------------------------------------------
  private int compareFiles(File f1, File f2)
  {
    // A negative result means f2, the file being added, belongs before f1: a directory before a
    // file, otherwise by case-sensitive name order.
    if (f1.isDirectory() != f2.isDirectory())
      return f2.isDirectory() ? -1 : 1;
    return f2.getName().compareTo(f1.getName());
  }

  //---------------------------------------------------------------------------
  private boolean matchesFilter(File file)
  {
    if (file.isDirectory())
      return true;
    if (filters == null)
      return true;
    String name = file.getName();
    // Only the suffix from the last dot is compared, so "a.tar.gz" matches ".gz" but not
    // ".tar.gz"; a file with no dot is rejected.
    int dot = name.lastIndexOf(".");
    if (dot < 0)
      return false;

    for (String filter : filters)
      if (filter.charAt(0) == '.' && name.substring(dot).equals(filter))
        return true;
    return false;
  }

  //---------------------------------------------------------------------------
  @Override
  public void add(File file)
  {
    if (!matchesFilter(file))
      return;
    int pos = 0;
    // Linear insertion, e.g. adding "b.txt" to [dir x, a.txt, c.txt] passes x (directories first)
    // and a.txt, then stops at c.txt, giving position 2; an equal name goes after the existing
    // one.
    while (pos < files.size() && compareFiles(getItem(pos), file) >= 0)
      pos++;
    files.add(pos, file);
  }

  //---------------------------------------------------------------------------
  @Override
  public File getItem(int position)
  {
    return files.get(position);
  }

  //---------------------------------------------------------------------------
  @Override
  public int getCount()
  {
    return files.size();
  }

  //---------------------------------------------------------------------------
  @Override
  public View getView(int position, View view, ViewGroup parent)
  {
    File f = getItem(position);

    // A recycled row is reused and only its text and icon are replaced.
    if (view == null)
      view = LayoutInflater.from(getContext()).inflate(R.layout.file_line, parent, false);

    TextView lbl = view.findViewById(R.id.file_name);
    lbl.setText(f.getName());
    ImageView img = view.findViewById(R.id.file_type);
    int iconId = AppUtils.getFileIconId(f);
    img.setImageResource(iconId);
    return view;
  }
}
