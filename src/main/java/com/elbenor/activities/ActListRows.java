/*
 * Test screen that shows one row of each of seven row layouts, driven by a fixed array whose
 * values 1 to 7 select the layout. The adapter maps each value to a view type one lower, so the
 * list recycles a row only into a row of the same layout. getView inflates and decorates a layout
 * only when it is given no view to reuse. Several rows get a default avatar with rounded corners,
 * and value 5 is the profile row dressed as the current user with a fixed score.
 */
package com.elbenor.activities;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbenor.R;
import com.elbenor.helpers.ImageHelper;

public class ActListRows extends ListActivity {
  /**
   * Each value is both the row's layout selector and its item id; values must stay in 1 to 7 to
   * match getViewTypeCount.
   */
  private int[] objects;
  
   public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_listrow_test);
    getWindow().setFormat(PixelFormat.RGBA_8888);
    objects = new int[]{1,2,3,4,5,6,7};
    
    CustomAdapter adapter = new CustomAdapter();
    setListAdapter(adapter);
  }
  
  class CustomAdapter extends BaseAdapter
  {
  public CustomAdapter(){}

  @Override
  public View getView(int position, View v, ViewGroup parent) 
  {

    // The layout is chosen only when there is no view to reuse. The list hands back only a view
    // of the row's own type, so a recycled view already has the row's layout.
    if(v==null)
    {
      LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Decorating only at inflation is enough here, because each row's content is fixed and a
      // recycled view of the same type already carries it.
      switch (objects[position]) 
      {
          case 1:
              v = vi.inflate(R.layout.row_add_friend_invite, null);
              
              ImageView user = (ImageView)v.findViewById(R.id.avatar);
              user.setImageBitmap(ImageHelper.getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_no_user),4));
              break;
          case 2:
            v = vi.inflate(R.layout.row_add_friend, null);
            
            ImageView user1 = (ImageView)v.findViewById(R.id.avatar);
            user1.setImageBitmap(ImageHelper.getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_no_user),4));
            break;
          case 3:
              v = vi.inflate(R.layout.row_fixtures, null);
              break;
          case 4:
              v = vi.inflate(R.layout.row_profile_friend, null);
              break;
          case 5:
              // Cases 4 and 5 share a layout, but 5 then swaps in the own-profile frame and a
              // white fixed score. They are separate view types, so one is never recycled into the
              // other.
              v = vi.inflate(R.layout.row_profile_friend, null);
              
              ImageView frame = (ImageView)v.findViewById(R.id.profileframe);
              Bitmap frameBM = BitmapFactory.decodeResource(getResources(), R.drawable.profile_you_frame);
              frame.setImageBitmap(frameBM);
              
              TextView myScore = (TextView)v.findViewById(R.id.myscore);
              myScore.setTextColor(Color.parseColor("#ffffff"));
              myScore.setText("16");
              break;
          case 6:
            v = vi.inflate(R.layout.row_friend_match, null);
            break;
          case 7:
            v = vi.inflate(R.layout.row_friend, null);
            
            ImageView user2 = (ImageView)v.findViewById(R.id.avatar);
            user2.setImageBitmap(ImageHelper.getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_no_user),4));
            break;
          default:
              break;
      }
    }
    return v;
  }

  @Override
  public int getViewTypeCount()
  {
    // Must cover every value getItemViewType returns; values 1 to 7 give types 0 to 6.
    return 7;
  }
  @Override
  public int getItemViewType(int position)
  {
    // Example: value 5 gives type 4, which stays separate from value 4's type 3 even though both
    // inflate the same layout.
    return objects[position] - 1;
  }
  @Override
  public int getCount() 
  {
    return objects.length;
  }
  @Override
  public Object getItem(int position) 
  {
    return objects[position];
  }
  @Override
  public long getItemId(int position) 
  {
    // Ids are the array values, which are unique in this array.
    return objects[position];
  }
  }
}
