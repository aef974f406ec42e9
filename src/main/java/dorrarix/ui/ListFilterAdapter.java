/*
 * Filters a list adapter live as the user types into an EditText. The constructor keeps a full
 * copy of the items. Every text change clears the displayed list and refills it with the items
 * whose text field contains the typed text, ignoring case. An item's text comes through
 * reflection, from a String field whose name matches mKey ignoring case. In loading mode, getCount
 * adds one extra last row that getView leaves without text.
 */
package dorrarix.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ListFilterAdapter<T> extends ArrayAdapter<T>{
	
    /**
     * The caller's own list: filter clears it and refills it in place.
     */
    protected List<T> mUserList;
    protected Context mCtx;
    protected int mlayoutResourceId;
    protected int mTextResourceId;
    /**
     * A copy taken at construction; items added to the caller's list later are not in it and
     * cannot be restored by filtering.
     */
    protected List<T> mNewItem;
    protected EditText mSearchText;
    protected String mKey;
    protected boolean showLoading;
	protected boolean mFilter = false;
    
    public ListFilterAdapter(Context ctx, int rowLayoutResId, int textViewResId, List<T> obj, String key, EditText searchtext, boolean isloading) {
        super(ctx, rowLayoutResId, obj);
        mCtx = ctx;
        mlayoutResourceId = rowLayoutResId;
        mTextResourceId = textViewResId;
        mUserList = obj;
        mNewItem = new ArrayList<>();;
        mNewItem.addAll(mUserList);
        mKey = key;
        mSearchText = searchtext;
        showLoading = isloading;
        // Registered in the constructor, so every edit of mSearchText runs filter.
        setTextChangeListener();    
    } 


        protected void setTextChangeListener() {

            mSearchText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					L.d("Enter TextView: %s", mSearchText.getText().toString());
					String text = mSearchText.getText().toString()
							.toLowerCase(Locale.getDefault());
					filter(text);
					
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
            });

    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        View view = convertView;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the root layout parameters of the row layout are not
            // applied.
            view = vi.inflate(mlayoutResourceId, null);
        }

        if(!showLoading) {
	        T object = getItem(position);
	        if (object != null) {
	            TextView textViewUser = (TextView) view.findViewById(mTextResourceId);
	            textViewUser.setText(this.getValue(object, mKey));
	        } 
        } else {
        	// In loading mode the last position is the extra row, so its view is returned without
        	// text being set.
        	if(position != this.getCount() -1) {
	        	T object = getItem(position);
		        if (object != null) {
		            TextView textViewUser = (TextView) view.findViewById(mTextResourceId);
		            textViewUser.setText(this.getValue(object, mKey));
		        } 
        	}
        }
            
        return view;
    }
    
    @Override
    public T getItem(int position) {
    	try{
    		// Any position outside the list, including the loading row, returns null.
    		if(position >= 0 && position < mUserList.size()){
    			return mUserList.get(position);
    		}
    	} catch (IndexOutOfBoundsException e){
    		ExceptionLogger.log("IndexOutOfBoundsException in ListFilterAdapter.getItem");
    		ExceptionLogger.log(e);
    	}
    	
    	return null;
    }
    
    @Override
    public int getCount() {
    	
    	int itemCt;
    	if(showLoading){
    		// One more than the list size, to hold the loading row.
    		itemCt = mUserList.size() + 1;
    	} else {
    		itemCt = mUserList.size();
    	}
    	return itemCt;
    }  
    
	public boolean isLoading(){
    	return showLoading;
    }
    public void setLoading(boolean isLoading){
    	showLoading = isLoading;
    }
    
    public boolean isFiltering(){
    	return mFilter;
	}

	public void setFiltering(boolean mfilter) {
		mFilter = mfilter;
	}

	public int getUserListSize() {
        return mUserList.size();
    }
	/**
	 * Also switches off loading and filtering. Empty text restores every item. Otherwise matching
	 * is by substring, ignoring case: "an" matches "Daniel".
	 */
	protected void filter(String charText) {

		charText = charText.toLowerCase(Locale.getDefault());

			mUserList.clear();
			setLoading(false);
			setFiltering(false);
			if (charText.length() == 0) {
				mUserList.addAll(mNewItem);
			} else {
				for (Object o : mNewItem) {
					// Items whose String field named mKey is null or absent do not match the
					// search text.
					String itemText = getValue((T) o, mKey);
					if (itemText != null && itemText.toLowerCase(Locale.getDefault()).contains(
							charText)) {
						mUserList.add((T) o);
					}

				}

			}

		notifyDataSetChanged();

	}

    /**
     * Looks only at fields declared on the object's runtime class, not on its superclasses. The
     * first name match that ignores case and has "String" in its type name wins. Returns null when
     * no field matches or reading it fails.
     */
    public String getValue(T object, String key) {
    	String output = null; //default null
    	
        
        Class<?> c = object.getClass();
        for (Field field : c.getDeclaredFields()){
      	   if(field.getName().equalsIgnoreCase(key)){
      		   // Lets private fields be read.
      		   field.setAccessible(true);
      		  if(field.getType().getName().contains("String")){
         			try {
						output = (String) field.get(object);
						break;
					} catch (IllegalArgumentException e) {
						ExceptionLogger.log(e);
					} catch (IllegalAccessException e) {
						ExceptionLogger.log(e);
					}
      		  }
     	   }
     }
    		
   	 return output;
   }
    
}
