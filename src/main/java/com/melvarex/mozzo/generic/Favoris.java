/*
 * Shows the reader's bookmarks for the open content as a panel that slides up over the bottom half
 * of the controller's area. Bookmarks are loaded from the FCCS_Favoris table at construction and
 * kept in entries. Each bookmark is drawn as a 64-pixel row in FavScroll, with its own delete
 * button. The add button opens a FavEntryEdit editor above the list; its OK button saves the new
 * row to the database and adds it to entries. Slide animations drive valueInterpolated, which
 * moves the panel through onLayout. The controller forwards scroll and tap gestures, which scroll
 * the list or jump to a bookmarked page.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoCmptOverController;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;

import java.util.ArrayList;
import java.util.Iterator;

public class Favoris extends ViewGroup implements MozzoCmptOverController, SimpleInterpolatorListener, Animation.AnimationListener
{
	/**
	 * One bookmark. deleteButton is the view that FavScroll positions on this entry's row.
	 */
	public class FavEntry
	{
		private String description;
		private int page;
		
		private MelvarexButton deleteButton;
	}

	/**
	 * Editor for a new bookmark on a fixed page. Its top half shows the page label; its bottom
	 * half holds the description field, OK on the right and cancel over the field's right end.
	 */
	public class FavEntryEdit extends ViewGroup
	{
		public TextView goPage;
		public int page = -1;
		public String description = "";
		public EditText descriptionEdit;
		public Button cancelButton;
		public MelvarexButton okButton;
		public ViewGroup descriptionGroup;
		
		public FavEntryEdit(Context context, int page)
		{
			super(context);
			
			this.page = page;
			
			goPage = new TextView(context);
			goPage.setText(GenericConsts.RES_STRING_GO_TO_PAGE + " " + (page + 1));
			goPage.setGravity(Gravity.CENTER_VERTICAL);
			goPage.setTextColor(Color.WHITE);
			
			descriptionEdit = new EditText(context)
			{
				@Override
				public void onDraw(Canvas canvas)
				{
					Paint paint = new Paint();
					
					paint.setColor(Color.WHITE);
					paint.setStyle(Paint.Style.FILL);
					paint.setAntiAlias(true);
					// Draws a white rounded field inset 4 pixels top and bottom under the text,
					// since the background drawable below paints nothing.
					canvas.drawRoundRect(new RectF(0,4,getWidth(),getHeight() - 4), 16, 16, paint);
					
					super.onDraw(canvas);
				}
			};
			descriptionEdit.setPadding(16, 8, 16, 8);
			descriptionEdit.setTextColor(Color.BLACK);
			descriptionEdit.setHint(GenericConsts.RES_STRING_FAV_DESC);
			InputFilter[] filters = new InputFilter[1];
			// Descriptions are capped at 128 characters.
			filters[0] = new InputFilter.LengthFilter(128);
			descriptionEdit.setFilters(filters);
			descriptionEdit.setBackgroundDrawable(new StateListDrawable()
			{
				@Override
				protected synchronized boolean onStateChange(int[] stateSet)
				{
					// The drawable paints nothing; its only job is to force a redraw whenever the
					// pressed or focus state changes.
					postInvalidate();
					
					return false;
				}
			});
			
			cancelButton = new Button(context)
			{
				@Override
				public void onDraw(Canvas canvas)
				{
					MozzoBitmap bmp = MozzoBitmapManager.instance.getFromResources(MozzoConsts.RES_DRAW_CLOSE);

					Paint paint = new Paint();
					
					if (isPressed())
					{
						ColorMatrix cm = new ColorMatrix();
						// Subtracts 50 from each colour channel while pressed, darkening the icon;
						// alpha is left as is.
						cm.set(new float[]
									 { 1,0,0,0,-50,
										 0,1,0,0,-50,
										 0,0,1,0,-50,
										 0,0,0,1,  0 });
						paint.setColorFilter(new ColorMatrixColorFilter(cm));
					}
					
					Rect src = new Rect(0, 0, bmp.width, bmp.height);
					Rect dst = new Rect(0, 0, getWidth(), getHeight());

					paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
					canvas.drawBitmap(bmp.bmp, src, dst, paint);
					
					// Clears the bitmap's lock flag once drawing is done.
					bmp.lock = false;
				}
			};
			cancelButton.setBackgroundDrawable(new StateListDrawable()
			{
				@Override
				protected synchronized boolean onStateChange(int[] stateSet)
				{
					postInvalidate();
					
					return false;
				}
			});
			cancelButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Clearing currentEntry lets the add button create a new editor and stops the
					// panel laying this one out.
					currentEntry = null;
					
					panel.removeView(FavEntryEdit.this);
					panel.requestLayout();
					
	        InputMethodManager imm = (InputMethodManager)Favoris.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(descriptionEdit.getWindowToken(), 0);
				}
			});
			
			okButton = new MelvarexButton(context);
			okButton.setText(GenericConsts.OK_TEXT);
			okButton.shadow = false;
			okButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The entry is saved to the database first, then added to entries. entries
					// drives the row order in FavScroll, so the new bookmark appears last.
					final FavEntry entry = new FavEntry();
					
					entry.description = descriptionEdit.getText().toString();
					entry.description = entry.description.replaceAll("'", "'");
					entry.page = FavEntryEdit.this.page;
					entry.deleteButton = new MelvarexButton(Favoris.this.getContext());
					entry.deleteButton.shadow = false;
					entry.deleteButton.setResIcon(GenericConsts.RES_DRAW_POUBELLE, false);
					entry.deleteButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View src)
						{
							// The database row is deleted using this entry's page and description,
							// so it must run before the entry is dropped. Every row for this
							// content with the same page and description is removed.
							removeEntry(entry);
							entries.remove(entry);
							scroller.removeView(src);
						}
					});
					
					saveEntry(entry);
					
					entries.add(entry);
					currentEntry = null;
					
	        InputMethodManager imm = (InputMethodManager)Favoris.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(descriptionEdit.getWindowToken(), 0);
					
					scroller.addView(entry.deleteButton);
					panel.removeView(FavEntryEdit.this);
				}
			});
			
			descriptionGroup = new LinearLayout(context);
			descriptionGroup.setWillNotDraw(false);
			
			addView(goPage);
			descriptionGroup.addView(descriptionEdit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			addView(descriptionGroup);
			addView(okButton);
			addView(cancelButton);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			int hMid = MeasureSpec.getSize(heightMeasureSpec)>>1;
			int w = MeasureSpec.getSize(widthMeasureSpec);
			
			// The panel gives the editor a height of 112, so hMid is 56 and the description text
			// size is 28.
			descriptionEdit.setTextSize(hMid>>1);
			
			goPage.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(hMid, MeasureSpec.EXACTLY));
			okButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(hMid, MeasureSpec.EXACTLY));
			
			// The description takes the width left after the OK button and a 16-pixel gap.
			descriptionGroup.measure(MeasureSpec.makeMeasureSpec(w - okButton.getMeasuredWidth() - 16, MeasureSpec.EXACTLY),
															 MeasureSpec.makeMeasureSpec(hMid, MeasureSpec.EXACTLY));
			
			cancelButton.measure(MeasureSpec.makeMeasureSpec(hMid, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(hMid, MeasureSpec.EXACTLY));
			
			goPage.setTextSize(hMid*0.3f);
			// Leaves room for the 16-pixel left and right padding set on the field.
			descriptionEdit.setMaxWidth(descriptionGroup.getMeasuredWidth() - 32);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			int hMid = (b - t)>>1;
			int w = r - l;
			
			// Centres the page label vertically in the top half; the description group is centred
			// the same way in the bottom half, offset by hMid.
			goPage.layout(0, (hMid - goPage.getMeasuredHeight())>>1, w, (hMid + goPage.getMeasuredHeight())>>1);
			descriptionGroup.layout(0, ((hMid - descriptionGroup.getMeasuredHeight())>>1) + hMid,
					descriptionGroup.getMeasuredWidth(), ((hMid + descriptionGroup.getMeasuredHeight())>>1) + hMid);

			okButton.layout(descriptionGroup.getMeasuredWidth() + 16, hMid, w, okButton.getMeasuredHeight() + hMid);

			// The cancel square sits 2 pixels inside the right edge of the description group. Its
			// top is derived from the OK button's height, not its own.
			cancelButton.layout(descriptionGroup.getMeasuredWidth() - cancelButton.getMeasuredWidth() - 2,
													((hMid - okButton.getMeasuredHeight())>>1) + hMid,
													descriptionGroup.getMeasuredWidth() - 2,
													((hMid - okButton.getMeasuredHeight())>>1) + hMid + cancelButton.getMeasuredHeight());
		}
	}
	
	/**
	 * Bookmark list. Rows are 64 pixels high, stacked in entries order, starting at scrollerShift.
	 */
	public class FavScroll extends ViewGroup
	{
		public FavScroll(Context context)
		{
			super(context);
			
			setWillNotDraw(false);
		}
		
		@Override
		public void onDraw(Canvas canvas)
		{			
			int currentY = (int)scrollerShift;
			
			for (FavEntry e : entries)
			{
				// Only rows that overlap the visible height are painted. currentY still advances
				// for every row, so positions stay aligned with onLayout and onSingleTap.
				if (currentY > -64 && currentY < this.getHeight())
				{
					Paint paint = new Paint();
					LinearGradient gradient = new LinearGradient(0, currentY, 0, currentY + 64,
							 0xFF444444, 0x00222222, Shader.TileMode.REPEAT);
					paint.setAntiAlias(true);
					paint.setShader(gradient);
					paint.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));
					
					canvas.drawRect(0, currentY, this.getWidth(), currentY + 64, paint);
					
					Paint paintLine = new Paint();
					paintLine.setColor(0xFF666666);
					paintLine.setAntiAlias(true);
					canvas.drawLine(0, currentY + 64, getWidth(), currentY + 64, paintLine);
					
					Paint paintText = new Paint();
					paintText.setTextSize(28);
					paintText.setAntiAlias(true);
					paintText.setColor(Color.WHITE);
					canvas.drawText(e.description, 4, currentY + 32, paintText);
					paintText.setTextSize(16);
					paintText.setColor(0xFF999999);
					// Pages are stored zero-based and shown one-based.
					canvas.drawText(GenericConsts.RES_STRING_GO_TO_PAGE + " " + (e.page + 1), 4, currentY + 56, paintText);
				}
				
				currentY += 64;
			}
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			int currentY = (int)scrollerShift;
			int w = r - l;
			
			for (FavEntry e : entries)
			{
				e.deleteButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(48, MeasureSpec.EXACTLY));
				// Each delete button is 48 pixels high, centred on its row's midline (row top +
				// 32) and 8 pixels from the right edge. This is why onScroll has to request a
				// layout as well as a redraw.
				e.deleteButton.layout(w - e.deleteButton.getMeasuredWidth() - 8,
						currentY + 32 - (e.deleteButton.getMeasuredHeight()>>1),
						w - 8,
						currentY + 32 + (e.deleteButton.getMeasuredHeight()>>1));
				
				currentY += 64;
			}
		}
	}
	
	private FavScroll scroller;
	
	private MozzoReaderController controller = null;
	/**
	 * Vertical offset of the panel as a fraction of its height: 0 shows it fully, 1 pushes it one
	 * panel height down, below the bottom edge.
	 */
	private float slide = 0;
	/**
	 * Set only by the animation listener callbacks; it stops the close button starting a second
	 * slide mid-animation.
	 */
	private boolean animating = false;
	public boolean isOpen = false;
	
	private ViewGroup panel;
	
	/**
	 * Computed in the panel's onLayout. While it is 0, before the first layout, the header lines
	 * are not drawn.
	 */
	private int headerHeight = 0;
	
	private Button closeButton;
	private MelvarexButton addButton;
	private Paint paint = new Paint();
	
	/**
	 * The open editor, or null. At most one editor exists at a time.
	 */
	private FavEntryEdit currentEntry = null;
	
	private ArrayList<FavEntry> entries = new ArrayList<FavEntry>();
	
	/**
	 * Scroll offset of the first row; onScroll keeps it at or below 0.
	 */
	private float scrollerShift = 0;
	
	private Context context;
	
	public Favoris(final Context context, MozzoReaderController ctrl)
	{
		super(context);
		
		controller = ctrl;
		this.context = context;
		
		panel = new ViewGroup(context)
		{
			@Override
			public void onDraw(Canvas canvas)
			{
				paint.setAntiAlias(true);
				
				/* The whole panel */
				paint.setColor(0xFF222222);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
				
				/* Header */
				if (headerHeight > 0)
				{
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(0xFF111111);
					canvas.drawLine(0, headerHeight, getWidth(), headerHeight, paint);
					paint.setColor(0xFF666666);
					canvas.drawLine(0, headerHeight+1, getWidth(), headerHeight+1, paint);
				}
				
				/* Title */
				paint.setTextSize(headerHeight>>1);
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.FILL);
				Rect bounds = new Rect();
				// The title is centred horizontally and vertically in the header using its
				// measured text bounds.
				paint.getTextBounds(GenericConsts.FAVORIS, 0, GenericConsts.FAVORIS.length(), bounds);
				
				canvas.drawText(GenericConsts.FAVORIS,
						(getWidth() - bounds.width()) * 0.5f,
						(headerHeight + bounds.height())  * 0.5f,
						paint);
			}
			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b)
			{
				// Sizes come from the controller rather than this panel. For example, 480 by 800
				// gives 48 and 320 by 480 gives 32. Results outside 24 to 48 are clamped.
				int h = controller.getHeight();
				int w = controller.getWidth();
				
				/* Header height follows the smaller screen side */
				if (h > w)
					headerHeight = (w / 10);
				else
					headerHeight = (h/ 10);
				
				if (headerHeight < 24)
					headerHeight = 24;
				else if (headerHeight > 48)
					headerHeight = 48;
				
				closeButton.measure(MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY),
											 MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
				closeButton.layout(r - headerHeight, 0, r, headerHeight);
				
				addButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
												MeasureSpec.makeMeasureSpec((headerHeight*3)>>2, MeasureSpec.EXACTLY));
				addButton.layout(8, headerHeight>>3, 8+addButton.getMeasuredWidth(), (headerHeight>>3)+addButton.getMeasuredHeight());
				
				// Example: panel height 400, header 48. Without the editor, the list gets 344
				// pixels from y = 52. With the editor, it gets 232 from y = 164, just under the
				// editor's 112-pixel band.
				int remaining = getHeight() - headerHeight;
				
				if (currentEntry != null)
				{
					currentEntry.measure(MeasureSpec.makeMeasureSpec(getWidth() - 32, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(112, MeasureSpec.EXACTLY));
					currentEntry.layout(16, headerHeight + 4, getWidth() - 16, headerHeight + 116);
					
					remaining -= 112;
				}
				
				remaining -= 4;
				
				scroller.measure(MeasureSpec.makeMeasureSpec(getWidth() - 32, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(remaining, MeasureSpec.EXACTLY));
				scroller.layout(16, getHeight() - remaining, getWidth() - 16, getHeight());
			}
		};
		
		/* Close button */
		closeButton = new Button(context)
		{
			@Override
			public void onDraw(Canvas canvas)
			{
				MozzoBitmap bmp = MozzoBitmapManager.instance.getFromResources(MozzoConsts.RES_DRAW_CLOSE);
				
				Paint paint = new Paint();
				
				if (isPressed())
				{
					ColorMatrix cm = new ColorMatrix();
					cm.set(new float[]
								 { 1,0,0,0,-50,
									 0,1,0,0,-50,
									 0,0,1,0,-50,
									 0,0,0,1,  0 });
					paint.setColorFilter(new ColorMatrixColorFilter(cm));
				}
				
				Rect src = new Rect(0, 0, bmp.width, bmp.height);
				Rect dst = new Rect(0, 0, getWidth(), getHeight());
				
				paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
				canvas.drawBitmap(bmp.bmp, src, dst, paint);
				
				bmp.lock = false;
			}
		};
		closeButton.setBackgroundDrawable(new StateListDrawable()
		{
			@Override
			protected synchronized boolean onStateChange(int[] stateSet)
			{
				/* Need to redraw */
				postInvalidate();
				
				return false;
			}
		});
		closeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hides the keyboard even if a slide is already running and the close is skipped.
				if (!animating)
					slide(false);
		        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		});
		
		/* Add to favorites */
		addButton = new MelvarexButton(context);
		addButton.setResIcon(GenericConsts.RES_DRAW_ADD_FAV_STAR, false);
		addButton.setText(GenericConsts.ADD_TO_FAVORITES);
		addButton.shadow = false;
		addButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ignored while an editor is already open. The new bookmark targets the page the
				// magazine view shows at that moment.
				if (currentEntry == null)
				{
					currentEntry = new FavEntryEdit(getContext(), controller.magView.currentPage);
					panel.addView(currentEntry);
				}
			}
		});
		
		/* Scroller */
		scroller = new FavScroll(context);
		
		/* Add all elements */
		panel.addView(addButton);
		panel.addView(closeButton);
		panel.addView(scroller);
		addView(panel);
		panel.setWillNotDraw(false);
		setWillNotDraw(true);
		
		initFromDB();
	}
	
	/* Doubles single quotes so the value can sit inside a quoted SQL literal */
	private static String escapeSql(Object value)
	{
		// String.valueOf turns null into the text "null".
		return String.valueOf(value).replace("'", "''");
	}
	
	private void initFromDB()
	{
		/* Load from database */
		MozzoDatabase.init(getContext().getApplicationContext());
		// Rows for the current content are read in ascending Date order, which fixes the initial
		// list order. A null cursor leaves the list empty.
		Cursor c = MozzoDatabase.selectIfExists("FCCS_Favoris", new String[] {"PageNum", "Description"},
										"ContentID = '" + escapeSql(controller.magView.mzFile.contentId) + "'", null, null, null, "Date ASC", false);
		if (c == null)
			return;
		
		// The do-while only runs after moveToFirst succeeds, so an empty result adds nothing.
		if (c.moveToFirst()) 
		do
		{
			final FavEntry e = new FavEntry();
			
			e.page = c.getInt(c.getColumnIndex("PageNum"));
			e.description = c.getString(c.getColumnIndex("Description"));
			
			e.deleteButton = new MelvarexButton(getContext());
			e.deleteButton.shadow = false;
			e.deleteButton.setResIcon(GenericConsts.RES_DRAW_POUBELLE, false);
			e.deleteButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View src)
				{
					removeEntry(e);
					entries.remove(e);
					scroller.removeView(src);
				}
			});
			
			entries.add(e);
			
			scroller.addView(e.deleteButton);
		}
		while(c.moveToNext());
		
		c.close();
	}
	
	private void saveEntry(FavEntry entry)
	{
		// PageNum is written as a quoted literal, like the text columns.
		MozzoDatabase.insert("INSERT INTO FCCS_Favoris (ContentID, PageNum, Description) VALUES ('" + escapeSql(controller.magView.mzFile.contentId) + "', '" + entry.page + "', '" + escapeSql(entry.description) + "')");
	}
	
	private void removeEntry(FavEntry entry)
	{
		MozzoDatabase.delete("DELETE FROM FCCS_Favoris WHERE ContentID = '" + escapeSql(controller.magView.mzFile.contentId) + "' AND PageNum = '" + entry.page + "' AND Description = '" + escapeSql(entry.description) + "'");
	}
	
	/**
	 * Opening starts at slide 1, hidden below, and animates to 0; closing animates from 0 to 1.
	 * isOpen is set at once, so onAnimationEnd sees the target state.
	 */
	public void slide(boolean open)
	{
		SimpleInterpolator slider;
		
		if (open)
		{
			slide = 1;
			slider = new SimpleInterpolator(this, 1, 0);
		}
		else
		{
			slider = new SimpleInterpolator(this, 0, 1);
		}
		isOpen = open;
		slider.setDuration(750);
		slider.setAnimationListener(this);
		startAnimation(slider);
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		animating = false;
		
		/* If panel not open anymore, remove it from its parent */
		if (!isOpen)
		{
			// A closed panel is detached from the controller once it has slid out of view.
			controller.removeExtraComponent(this);
		}
	}
	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationStart(Animation animation)
	{
		animating = true;
	}
	
	@Override
	public void valueInterpolated(float f)
	{
		slide = f;
		// Each interpolated value moves the panel through onLayout.
		requestLayout();
	}
	
	/* ----------------------------------------------------------- */
	/* View */
	/* ----------------------------------------------------------- */
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{		
		// The panel is half this view's height. Its top is the vertical midpoint plus slide times
		// that height. For example, with t = 0 and b = 800, the top is 400 at slide 0 and 800 at
		// slide 1.
		panel.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((b - t)>>1, MeasureSpec.EXACTLY));
		panel.layout(l, ((t + b)>>1)+(int)(panel.getMeasuredHeight() * slide),
				r, (int)(panel.getMeasuredHeight() * slide) + b);
	}
	
	@Override
	public void layout(MozzoReaderController controller)
	{
		// Covers the controller's full bounds; only the panel inside is visible.
		layout(controller.getLeft(),controller.getTop(),controller.getRight(),controller.getBottom());
	}
	
	@Override
	public void measure(MozzoReaderController controller, int width, int height)
	{
		measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
	
	@Override
	public void destroy()
	{
	}
	
	@Override
	public View getView()
	{
		return this;
	}
	
	@Override
	public boolean onDoubleTap(float x, float y)
	{
		// Double taps are ignored; this and every other gesture callback here return true in all
		// paths.
		return true;
	}
	
	@Override
	public boolean onScale(float x, float y, float factor)
	{
		return true;
	}
	
	@Override
	public boolean onScroll(float distanceX, float distanceY, float x, float y)
	{
		if (scroller == null)
			return true;
		
		int pos[] = new int[2];
		scroller.getLocationOnScreen(pos);
		
		// Scrolls only when the gesture point is below the list's top on screen, so drags in the
		// header or editor do nothing.
		if (y > pos[1])
		{
			scrollerShift -= distanceY;
			
			// Clamps the offset so the last row can rise to the top but not above it. For example,
			// with 5 entries the range is -256 to 0.
			if (scrollerShift > 0)
				scrollerShift = 0;
			else if (scrollerShift <= -((entries.size() - 1) * 64))
				scrollerShift = -(entries.size() - 1) * 64;
			
			scroller.requestLayout();
			scroller.postInvalidate();
		}
		
		return true;
	}
	
	@Override
	public boolean onSingleTap(float x, float y)
	{
		if (scroller != null)
		{
			int pos[] = new int[2];
			scroller.getLocationOnScreen(pos);
			
			// Converts the tap to list coordinates and walks the rows with the same 64-pixel step
			// used for drawing.
			x -= pos[0];
			y -= pos[1];
			
			if (y > 0)
			{
				int currentY = (int) scrollerShift;
				
				for (final FavEntry e : entries)
				{
					if (y > currentY && y < currentY + 64)
					{
						// Taps within the delete button's horizontal span are left to the button
						// itself.
						if (x > e.deleteButton.getLeft() && x < e.deleteButton.getRight())
							continue;
						
						// Jumps to the bookmarked page and closes the panel.
						controller.magView.goToPage(e.page, false);
						slide(false);
						return true;
					}
					
					currentY += 64;
				}
				return true;
			}
		}
		
		return true;
	}
	
	@Override
	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY)
	{
		// Swipes are ignored.
		return true;
	}
}
