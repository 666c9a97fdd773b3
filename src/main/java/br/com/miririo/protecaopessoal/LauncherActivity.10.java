/*
 * Runs two drag gestures inside a launcher: rearranging the app drawer and moving home-screen
 * widgets across paged 5-row by 4-column grids, with every result persisted through SecurePrefs. A
 * begin method fills the drag fields and shows a floating PopupWindow preview. The matching
 * dispatch method then receives each MotionEvent of the gesture, moves the preview under the
 * finger, highlights the target and pages at the screen edges. On release or cancel,
 * endDrawerRearrange or finishWidgetDrag resets that shared state before any re-render.
 */
package br.com.miririo.protecaopessoal;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LauncherActivity extends Activity {
    private LinearLayout drawerAppsHost;
    private PagedAppsScrollView drawerPagesScroll;
    private LinearLayout publicAppsHost;
    private PagedAppsScrollView publicPagesScroll;
    private View publicRootView;
    private int publicPageCount;
    /**
     * Bound to the main looper; finishWidgetDrag removes the widgetLongPress callback from it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reordered in place by applyStoredOrder after a drawer drop.
     */
    private final List<AppEntry> apps = new ArrayList<>();
    private boolean rearrangingDrawer;
    private boolean drawerDragActive;
    private AppEntry drawerDragEntry;
    private PopupWindow drawerDragPopup;
    private TextView drawerHomeTarget;
    /**
     * Time the current drawerHoverView was first hovered; dwell checks measure from it (350 ms for
     * the home target, 650 ms for a folder).
     */
    private long drawerHoverSince;
    private View drawerHoverView;
    /**
     * Throttles edge paging and is shared by both drags; the widget drag restarts it with
     * System.currentTimeMillis.
     */
    private long lastDrawerPageSwitch;

    /**
     * Found as a view tag by findWidgetAt; showEditor runs when a long press fires.
     */
    private static final class WidgetEditTarget {
        final int id; final View frame; final Runnable showEditor;
        WidgetEditTarget(int id, View frame, Runnable showEditor) { this.id=id; this.frame=frame; this.showEditor=showEditor; }
    }

    /**
     * Set as the tag of drawer cells so a drop can identify the app under the finger.
     */
    static final class AppEntry {
        final String label; final String packageName; final Drawable icon;
        AppEntry(String label, String packageName, Drawable icon) { this.label = label; this.packageName = packageName; this.icon = icon; }
    }

    /**
     * Consumes every event (always returns true). The 64 dp preview is kept centred on the raw
     * touch point.
     */
    private boolean dispatchDrawerRearrange(MotionEvent ev) {
        float rawX=ev.getRawX(), rawY=ev.getRawY(); int size=Ui.dp(this,64);
        if(drawerDragPopup!=null)drawerDragPopup.update(Math.round(rawX)-size/2,Math.round(rawY)-size/2,-1,-1);
        long now=SystemClock.uptimeMillis();
        View over=null;
        if(ev.getActionMasked()==MotionEvent.ACTION_MOVE){
            over=isPointInside(drawerHomeTarget,rawX,rawY)?drawerHomeTarget:findDrawerCell(drawerAppsHost,rawX,rawY);
            // When the hovered view changes, the old one is restored to full alpha, the dwell
            // timer restarts and the new one is dimmed to 0.55.
            if(over!=drawerHoverView){if(drawerHoverView!=null)drawerHoverView.setAlpha(1f);drawerHoverView=over;drawerHoverSince=now;if(over!=null)over.setAlpha(.55f);}
            // Holding over the home target for more than 350 ms ends the drawer drag (popup
            // dismissed, target hidden) and continues as a drag onto the home screen.
            if(over==drawerHomeTarget && now-drawerHoverSince>350){
                AppEntry entry=drawerDragEntry;endDrawerRearrange();beginDrawerToHomeDrag(entry,rawX,rawY);return true;
            }
            // Edge zones are 26 dp wide. Example: 1080 px screen at density 2, edge = 52 px; rawX
            // 1040 > 1028 gives direction 1.
            int edge=Ui.dp(this,26),direction=rawX<edge?-1:rawX>getResources().getDisplayMetrics().widthPixels-edge?1:0;
            // At most one page step per 600 ms. Example: width 1080, scrollX 1080 gives index 1;
            // direction 1 scrolls to page 2, clamped to the last page.
            if(direction!=0&&now-lastDrawerPageSwitch>600){int width=Math.max(1,drawerPagesScroll.getWidth()),index=Math.round((float)drawerPagesScroll.getScrollX()/width),pages=Math.max(1,drawerAppsHost.getChildCount());drawerPagesScroll.smoothScrollTo(Math.max(0,Math.min(pages-1,index+direction))*width,0);lastDrawerPageSwitch=now;}
        }
        if(ev.getActionMasked()==MotionEvent.ACTION_UP){
            // The folder test must run before endDrawerRearrange, which clears drawerHoverView.
            // drawerHoverView only changes on MOVE, so a folder needs the release cell to have
            // been hovered for at least 650 ms.
            AppEntry entry=drawerDragEntry;View target=findDrawerCell(drawerAppsHost,rawX,rawY);boolean home=isPointInside(drawerHomeTarget,rawX,rawY);boolean folder=target!=null&&target==drawerHoverView&&now-drawerHoverSince>=650;endDrawerRearrange();
            // Dropping on the home target pins the package to home and clears its
            // removed-from-home flag.
            if(home){SecurePrefs.setHomePackage(this,entry.packageName,true);SecurePrefs.setRemovedFromHome(this,entry.packageName,false);publicRootView=null;showPublic();}
            else if(target!=null&&target.getTag() instanceof AppEntry){
                AppEntry targetEntry=(AppEntry)target.getTag();
                // Dropping an app on its own cell changes nothing.
                if(!entry.packageName.equals(targetEntry.packageName)){
                    // LinkedHashSet keeps the target app first and the dragged app second in the
                    // new folder.
                    if(folder){Map<String,Set<String>> folders=SecurePrefs.drawerFolders(this);Set<String> children=new LinkedHashSet<>();children.add(targetEntry.packageName);children.add(entry.packageName);SecurePrefs.saveDrawerFolder(this,uniqueFolderName(folders),children);renderDrawerGrid();}
                    else{List<String>order=currentAppOrder();order.remove(entry.packageName);int targetIndex=order.indexOf(targetEntry.packageName);order.add(Math.max(0,targetIndex),entry.packageName);SecurePrefs.setLauncherOrder(this,order);applyStoredOrder(apps);renderDrawerGrid();}
                }
            }
        } else if(ev.getActionMasked()==MotionEvent.ACTION_CANCEL)endDrawerRearrange();
        return true;
    }

    /**
     * Each step is null-checked, so calling it twice or before a drag started is harmless.
     */
    private void endDrawerRearrange(){rearrangingDrawer=false;drawerDragActive=false;if(drawerHoverView!=null)drawerHoverView.setAlpha(1f);drawerHoverView=null;if(drawerHomeTarget!=null)drawerHomeTarget.setVisibility(View.GONE);if(drawerDragPopup!=null)drawerDragPopup.dismiss();drawerDragPopup=null;}

    /**
     * Depth-first hit test on screen coordinates with half-open bounds. Children are searched
     * last-to-first, so the topmost drawn view wins. Invisible views hide their whole subtree. The
     * deepest view tagged with a WidgetEditTarget is returned.
     */
    private WidgetEditTarget findWidgetAt(View v, float rawX, float rawY){
        if (v.getVisibility()!=View.VISIBLE) return null;
        int[] l=new int[2]; v.getLocationOnScreen(l);
        if(rawX<l[0]||rawY<l[1]||rawX>=l[0]+v.getWidth()||rawY>=l[1]+v.getHeight()) return null;
        if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v;for(int i=g.getChildCount()-1;i>=0;i--){WidgetEditTarget r=findWidgetAt(g.getChildAt(i),rawX,rawY);if(r!=null)return r;}}
        Object tag=v.getTag();return tag instanceof WidgetEditTarget?(WidgetEditTarget)tag:null;
    }
    private boolean widgetDragActive, widgetLongPressTriggered, widgetResizeInProgress;
    private WidgetEditTarget pressedWidget; private int widgetDragId;
    private View widgetDragSource;
    private PopupWindow widgetDragPopup;
    private int widgetDragPreviewWidth,widgetDragPreviewHeight,widgetDragRows,widgetDragColumns;
    /**
     * A row or column of -1 means no cell has been chosen yet.
     */
    private int dragTargetPage,dragTargetRow=-1,dragTargetColumn=-1,dragOriginalPageCount,restorePublicPage=-1;
    private boolean dragTargetIsWidget,dragCreatedPage,dragEdgePagingArmed;
    private View dragTargetOutline;
    private float dragRawX, dragRawY;
    /**
     * Widget id to select after the next render; finishWidgetDrag sets it after a successful move.
     */
    private int selectWidgetAfterRender=0;
    /**
     * Does nothing if the press was released or the public screen is no longer showing.
     */
    private final Runnable widgetLongPress=()->{if(pressedWidget!=null&&screen==Screen.PUBLIC){widgetLongPressTriggered=true;pressedWidget.showEditor.run();pressedWidget.frame.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);}};

    /**
     * Ignored while a drag is already running. The starting page comes from the pager's rounded
     * scroll position, or the stored page if the pager is not laid out yet. The preview is a
     * bitmap snapshot of the frame, shrunk to fit the screen width minus 24 dp, but never below
     * 100×60 dp. Example: 1200 px frame on a 1080 px screen with 48 px margin gives scale 0.86 and
     * a 1032 px preview. Clipping is off so the popup can follow the finger to the edges.
     */
    private void beginWidgetDrag(WidgetEditTarget target,float rawX,float rawY){if(target==null||target.frame==null||widgetDragActive)return;pruneInvisibleHomePositions();widgetDragActive=true;widgetLongPressTriggered=true;widgetDragId=target.id;widgetDragColumns=SecurePrefs.widgetColumns(this,target.id);widgetDragRows=SecurePrefs.widgetRows(this,target.id);widgetDragSource=target.frame;widgetDragSource.animate().cancel();widgetDragSource.setScaleX(1f);widgetDragSource.setScaleY(1f);widgetDragSource.setAlpha(.18f);dragTargetPage=publicPagesScroll!=null&&publicPagesScroll.getWidth()>0?Math.round((float)publicPagesScroll.getScrollX()/publicPagesScroll.getWidth()):SecurePrefs.widgetPage(this,target.id);dragTargetRow=SecurePrefs.widgetRow(this,target.id);dragTargetColumn=SecurePrefs.widgetColumn(this,target.id);dragTargetIsWidget=false;dragOriginalPageCount=Math.max(1,SecurePrefs.homePageCount(this));dragCreatedPage=false;dragEdgePagingArmed=true;lastDrawerPageSwitch=System.currentTimeMillis();dragRawX=rawX;dragRawY=rawY;int width=Math.max(1,target.frame.getWidth()),height=Math.max(1,target.frame.getHeight());Bitmap bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);target.frame.draw(new Canvas(bitmap));float scale=Math.min(1f,(getResources().getDisplayMetrics().widthPixels-Ui.dp(this,24))/(float)width);widgetDragPreviewWidth=Math.max(Ui.dp(this,100),Math.round(width*scale));widgetDragPreviewHeight=Math.max(Ui.dp(this,60),Math.round(height*scale));ImageView image=new ImageView(this);image.setImageBitmap(bitmap);image.setScaleType(ImageView.ScaleType.FIT_XY);image.setAlpha(.92f);image.setBackground(Ui.rounded(Color.argb(25,255,255,255),Color.argb(210,255,255,255),16,this));widgetDragPopup=new PopupWindow(image,widgetDragPreviewWidth,widgetDragPreviewHeight,false);widgetDragPopup.setClippingEnabled(false);widgetDragPopup.showAtLocation(getWindow().getDecorView(),Gravity.TOP|Gravity.START,Math.round(rawX)-widgetDragPreviewWidth/2,Math.round(rawY)-widgetDragPreviewHeight/2);showWidgetDragTarget(dragTargetPage,rawX,rawY);}

    /**
     * Away from an edge, the target page follows the scroll position, edge paging is re-armed and
     * the timer resets, so each edge action needs 850 ms of dwell. Dwelling at the right edge of
     * the last page appends one page per drag, re-renders, and after layout scrolls there and
     * redraws the outline. Other edge dwells move one page and stay disarmed until the finger
     * leaves the edge. UP drops the widget; CANCEL aborts.
     */
    private boolean dispatchWidgetDrag(MotionEvent event){dragRawX=event.getRawX();dragRawY=event.getRawY();if(widgetDragPopup!=null)widgetDragPopup.update(Math.round(dragRawX)-widgetDragPreviewWidth/2,Math.round(dragRawY)-widgetDragPreviewHeight/2,-1,-1);if(event.getActionMasked()==MotionEvent.ACTION_MOVE&&publicPagesScroll!=null&&publicPagesScroll.getWidth()>0){long now=System.currentTimeMillis();int pageWidth=publicPagesScroll.getWidth(),edge=Ui.dp(this,30),direction=dragRawX<edge?-1:dragRawX>getResources().getDisplayMetrics().widthPixels-edge?1:0;if(direction==0){dragTargetPage=Math.max(0,Math.min(Math.round((float)publicPagesScroll.getScrollX()/pageWidth),Math.max(0,publicPageCount-1)));dragEdgePagingArmed=true;lastDrawerPageSwitch=now;}else if(direction>0&&dragTargetPage>=publicPageCount-1&&dragEdgePagingArmed&&!dragCreatedPage&&now-lastDrawerPageSwitch>850){clearDragTargetOutline();dragCreatedPage=true;dragEdgePagingArmed=false;lastDrawerPageSwitch=now;int index=publicPageCount;SecurePrefs.setHomePageCount(this,publicPageCount+1);restorePublicPage=index;renderPublicPages("");dragTargetPage=index;publicPagesScroll.post(()->{publicPagesScroll.scrollTo(publicPagesScroll.getWidth()*index,0);updatePublicPageIndicator(index);showWidgetDragTarget(index,dragRawX,dragRawY);});return true;}else if(dragEdgePagingArmed&&now-lastDrawerPageSwitch>850){int index=Math.max(0,Math.min(dragTargetPage+direction,Math.max(0,publicPageCount-1)));dragEdgePagingArmed=false;if(index!=dragTargetPage){lastDrawerPageSwitch=now;dragTargetPage=index;publicPagesScroll.smoothScrollTo(index*pageWidth,0);updatePublicPageIndicator(index);}}showWidgetDragTarget(dragTargetPage,dragRawX,dragRawY);}if(event.getActionMasked()==MotionEvent.ACTION_UP)finishWidgetDrag(true);else if(event.getActionMasked()==MotionEvent.ACTION_CANCEL)finishWidgetDrag(false);return true;}

    /**
     * The cell size comes from the pager split into 4×5. The span is centred on the finger.
     * Example: cellWidth 270, x 600, width 2: 600/270 - 0.5 = 1.72 rounds to 2, clamped to at most
     * 4 - 2 = 2. The outline is white when the area is free and red when it is blocked.
     */
    private void showWidgetDragTarget(int page,float rawX,float rawY){if(publicAppsHost==null||publicPagesScroll==null||page<0||page>=publicAppsHost.getChildCount())return;View child=publicAppsHost.getChildAt(page);if(!(child instanceof FrameLayout))return;int columns=4,rows=5,cellWidth=Math.max(1,publicPagesScroll.getWidth()/columns),cellHeight=Math.max(1,publicPagesScroll.getHeight()/rows);int[] pages=new int[2];publicPagesScroll.getLocationOnScreen(pages);int column=Math.round((rawX-pages[0])/cellWidth-(widgetDragColumns-1)/2f),row=Math.round((rawY-pages[1])/cellHeight-(widgetDragRows-1)/2f);column=Math.max(0,Math.min(columns-widgetDragColumns,column));row=Math.max(0,Math.min(rows-widgetDragRows,row));dragTargetColumn=column;dragTargetRow=row;boolean free=isWidgetAreaAvailable(page,row,column,widgetDragColumns,widgetDragRows,widgetDragId);dragTargetIsWidget=!free;clearActiveDragTarget();View outline=new View(this);outline.setBackground(Ui.rounded(free?Color.argb(18,255,255,255):Color.argb(25,225,65,65),free?Color.WHITE:Color.rgb(235,85,85),16,this));FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(widgetDragColumns*cellWidth,widgetDragRows*cellHeight);params.leftMargin=column*cellWidth;params.topMargin=row*cellHeight;((FrameLayout)child).addView(outline,params);dragTargetOutline=outline;}

    // Home page grid is 5 rows by 4 columns; cells taken by app icons or other widgets block the area.
    private boolean isWidgetAreaAvailable(int page,int row,int column,int columns,int rows,int ignoreId){if(row<0||column<0||row+rows>5||column+columns>4)return false;boolean[][] occupied=new boolean[5][4];for(int[]pos:SecurePrefs.homePositions(this).values())if(pos!=null&&pos.length>=3&&pos[0]==page&&pos[1]>=0&&pos[1]<5&&pos[2]>=0&&pos[2]<4)occupied[pos[1]][pos[2]]=true;for(int id:SecurePrefs.visibleWidgetIds(this))if(id!=ignoreId&&SecurePrefs.widgetPage(this,id)==page){int startRow=SecurePrefs.widgetRow(this,id),startColumn=SecurePrefs.widgetColumn(this,id),spanRows=SecurePrefs.widgetRows(this,id),spanColumns=SecurePrefs.widgetColumns(this,id);for(int value=startRow;value<Math.min(5,startRow+spanRows);value++)for(int widgetColumn=startColumn;widgetColumn<Math.min(4,startColumn+spanColumns);widgetColumn++)occupied[value][widgetColumn]=true;}for(int value=row;value<row+rows;value++)for(int desktopColumn=column;desktopColumn<column+columns;desktopColumn++)if(occupied[value][desktopColumn])return false;return true;}

    /**
     * The area is checked again at drop time and the dragged widget is excluded from its own
     * check. The toast appears only on a real drop, not on cancel. A failed or cancelled drag
     * calls removeUnusedDragPage. A successful one saves the new layout, selects the widget and
     * re-renders on the target page.
     */
    private void finishWidgetDrag(boolean movePivot){int id=widgetDragId,targetPage=Math.max(0,Math.min(dragTargetPage,Math.max(0,publicPageCount-1)));boolean moved=movePivot&&id!=0&&isWidgetAreaAvailable(targetPage,dragTargetRow,dragTargetColumn,widgetDragColumns,widgetDragRows,id);widgetDragActive=false;widgetLongPressTriggered=false;widgetResizeInProgress=false;if(publicPagesScroll!=null)publicPagesScroll.requestDisallowInterceptTouchEvent(false);pressedWidget=null;handler.removeCallbacks(widgetLongPress);if(widgetDragSource!=null)widgetDragSource.setAlpha(1f);widgetDragSource=null;if(widgetDragPopup!=null)widgetDragPopup.dismiss();widgetDragPopup=null;clearDragTargetOutline();widgetDragId=0;if(!moved){if(movePivot)Toast.makeText(this,"Não há espaço para o widget aqui.",Toast.LENGTH_SHORT).show();removeUnusedDragPage();return;}SecurePrefs.setWidgetLayout(this,id,targetPage,dragTargetRow,dragTargetColumn,widgetDragColumns,widgetDragRows);selectWidgetAfterRender=id;restorePublicPage=targetPage;renderPublicPages("");}
}
