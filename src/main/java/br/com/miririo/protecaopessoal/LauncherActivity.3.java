/*
 * Builds the launcher's home-page overview, where each home page appears as a scaled snapshot of
 * its live view. From there the user can pick the main page, delete, add or drag-swap pages, and
 * open the wallpaper, theme, widget and settings actions. Every page edit first rewrites the
 * stored positions, widget pages and main page in SecurePrefs, then calls showHomeEditMode again,
 * so the overview is always rebuilt from stored state. Snapshots are drawn from the children of
 * publicAppsHost, so those page views must already be laid out when the overview is built.
 */
package br.com.miririo.protecaopessoal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LauncherActivity extends Activity {
	/**
	 * Bound to the main looper so posted UI work runs on the UI thread; the edit screen removes
	 * clockUpdater from it to stop clock refreshes while the overview is shown.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private enum Screen { SETUP, PUBLIC, DRAWER, EDIT_HOME, UNLOCK, PRIVATE, CONFIG }
	/**
	 * Tracks which screen is currently built, so later callbacks can tell which layout is on
	 * display.
	 */
	private Screen screen;
	private final List<AppEntry> apps = new ArrayList<>();
	/**
	 * Container whose children are the public home pages in order; the overview reads child p to
	 * draw the snapshot of page p.
	 */
	private LinearLayout publicAppsHost;
	/**
	 * Index of the page last seen, used to pick the highlighted dot and the starting scroll
	 * position; it never points at the add tile.
	 */
	private int lastPublicPage;
	/**
	 * Page that showPublic should open on next; -1 means no pending request.
	 */
	private int restorePublicPage = -1;
	/**
	 * Rebuilds the whole overview from scratch each time it is called, which is how every page
	 * action here refreshes the screen.
	 */
	private void showHomeEditMode() {
    cancelFingerprint(); screen = Screen.EDIT_HOME; handler.removeCallbacks(clockUpdater);
    LinearLayout root = rootColumn(0); applyLauncherBackground(root); root.setPadding(0, Ui.dp(this, 26), 0, Ui.dp(this, 10));
    // Clamped to at least one page, so the overview always has a page to show even when the stored
    // count is zero.
    int pages = Math.max(1, SecurePrefs.homePageCount(this));
    // On a 1080 px wide screen, pageWidth is round(874.8) = 875 and pageHeight is round(820.8) =
    // 821; pageHeight is also used as the preview width.
    int pageWidth = Math.round(getResources().getDisplayMetrics().widthPixels * 0.81f); int pageHeight = Math.round(getResources().getDisplayMetrics().widthPixels * 0.76f);
    // The extra page accounts for the trailing add-page tile, so paging can land on it.
    PagedAppsScrollView scroll = new PagedAppsScrollView(this); scroll.pageExtent = pageWidth; scroll.explicitPageCount = pages + 1; scroll.setHorizontalScrollBarEnabled(false); scroll.setClipToPadding(false); scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    // Padding of (1080 - 875) / 2 = 102 px on each side centres the current page on screen.
    int edge = (getResources().getDisplayMetrics().widthPixels - pageWidth) / 2; scroll.setPadding(edge,0,edge,0); LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
    // A snapshot is drawn only when the source page has a non-zero size, scaled to the preview
    // width; a 1080 x 1800 page yields an 821 x 1368 bitmap. Long-press starts a drag whose local
    // state is the page index, and a drop on another preview swaps the two pages; drag events
    // without an Integer state are refused.
    for (int p=0;p<pages;p++) { int page=p; LinearLayout column=Ui.column(this,0); column.setGravity(Gravity.CENTER_HORIZONTAL); LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); ImageView main=overviewIcon("home","Definir como página principal",()->{SecurePrefs.setHomeMainPage(this,page);lastPublicPage=page;showHomeEditMode();}); main.setAlpha(page==SecurePrefs.homeMainPage(this)?1f:.6f); top.addView(main,new LinearLayout.LayoutParams(Ui.dp(this,42),Ui.dp(this,42))); top.addView(new View(this),new LinearLayout.LayoutParams(0,1,1)); ImageView del=overviewIcon("trash","Apagar página",()->confirmDeleteHomePage(page)); del.setVisibility(pages>1?View.VISIBLE:View.INVISIBLE); top.addView(del,new LinearLayout.LayoutParams(Ui.dp(this,42),Ui.dp(this,42))); column.addView(top,new LinearLayout.LayoutParams(pageHeight-Ui.dp(this,18),Ui.dp(this,48))); FrameLayout preview=new FrameLayout(this); Drawable bg=root.getBackground(); if(bg!=null&&bg.getConstantState()!=null)preview.setBackground(bg.getConstantState().newDrawable(getResources())); preview.setClipToOutline(true); preview.setOutlineProvider(new ViewOutlineProvider(){@Override public void getOutline(View v,Outline o){o.setRoundRect(0,0,v.getWidth(),v.getHeight(),Ui.dp(LauncherActivity.this,28));}}); View tint=new View(this); tint.setBackground(Ui.rounded(Color.argb(48,255,255,255),Color.argb(65,255,255,255),28,this)); preview.addView(tint,new FrameLayout.LayoutParams(-1,-1)); ImageView image=new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_XY); if(publicAppsHost!=null&&p<publicAppsHost.getChildCount()){View source=publicAppsHost.getChildAt(p); if(source.getWidth()>0&&source.getHeight()>0){Bitmap b=Bitmap.createBitmap(pageHeight,Math.max(1,source.getHeight()*pageHeight/source.getWidth()),Bitmap.Config.ARGB_8888);Canvas c=new Canvas(b);c.scale(pageHeight/(float)source.getWidth(),pageHeight/(float)source.getWidth());source.draw(c);image.setImageBitmap(b);}} preview.addView(image,new FrameLayout.LayoutParams(-1,-1)); preview.setContentDescription("Página " + (page + 1)); preview.setOnClickListener(button -> {restorePublicPage=page;showPublic();}); preview.setOnLongClickListener(button -> {button.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);return button.startDragAndDrop(ClipData.newPlainText("page",String.valueOf(page)),new View.DragShadowBuilder(button),page,0);}); preview.setOnDragListener((button,event)->{if(!(event.getLocalState() instanceof Integer))return false;if(event.getAction()==DragEvent.ACTION_DRAG_ENTERED)button.animate().scaleX(.95f).scaleY(.95f).setDuration(130).start();if(event.getAction()==DragEvent.ACTION_DRAG_EXITED||event.getAction()==DragEvent.ACTION_DRAG_ENDED)button.animate().scaleX(1f).scaleY(1f).setDuration(130).start();if(event.getAction()==DragEvent.ACTION_DROP)swapHomePages((Integer)event.getLocalState(),page);return true;}); column.addView(preview,new LinearLayout.LayoutParams(pageHeight,0,1));
 row.addView(column,new LinearLayout.LayoutParams(pageWidth,-1)); }
 // Adding a page only raises the stored count and points lastPublicPage at the new last index, so
 // the rebuilt overview scrolls straight to it.
 FrameLayout add=new FrameLayout(this); add.setBackground(Ui.rounded(Color.argb(45,255,255,255),Color.argb(60,255,255,255),28,this)); ImageView plus=overviewIcon("plus","Adicionar página",()->{SecurePrefs.setHomePageCount(this,pages+1);lastPublicPage=pages;showHomeEditMode();}); add.setContentDescription("Adicionar página"); add.setOnClickListener(button -> plus.performClick()); add.addView(plus,new FrameLayout.LayoutParams(Ui.dp(this,64),Ui.dp(this,64),Gravity.CENTER)); LinearLayout.LayoutParams addParams=new LinearLayout.LayoutParams(pageHeight,-1); addParams.topMargin=Ui.dp(this,48);addParams.leftMargin=(pageWidth-pageHeight)/2;row.addView(add,addParams); scroll.addView(row,new FrameLayout.LayoutParams(-2,-1)); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
 // One dot per page plus one for the add tile; the main page shows a house symbol and the extra
 // dot a plus.
 LinearLayout dots=new LinearLayout(this); dots.setGravity(Gravity.CENTER); for(int i=0;i<=pages;i++){TextView dot=Ui.text(this,(i==pages?"+":(i==SecurePrefs.homeMainPage(this)?"⌂":"●")),14,Color.WHITE,false);dot.setGravity(Gravity.CENTER);dot.setAlpha(i==lastPublicPage?1f:.45f);int n=i;dot.setOnClickListener(v->scroll.smoothScrollTo(n*pageWidth,0));dots.addView(dot,new LinearLayout.LayoutParams(Ui.dp(this,19),Ui.dp(this,28)));}
 // The active index is x / pageWidth rounded and clamped to 0..pages; landing on the add tile
 // (index pages) lights its dot but leaves lastPublicPage unchanged.
 scroll.setOnScrollChangeListener((v,x,y,ox,oy)->{int active=Math.max(0,Math.min(pages,Math.round(x/(float)pageWidth)));for(int i=0;i<dots.getChildCount();i++)dots.getChildAt(i).setAlpha(i==active?1f:.45f);if(active<pages)lastPublicPage=active;});
 // The restore scroll is posted because the scroll view has no layout yet right after
 // setContentView, so scrolling immediately would have no effect.
 root.addView(dots,Ui.matchHeight(32,this)); LinearLayout actions=new LinearLayout(this);actions.setGravity(Gravity.CENTER); String[] keys={"wallpaper","theme","widgets","settings"};String[] labels={"Papel de parede","Temas","Widgets","Configurações"};Runnable[] runs={this::openWallpaperPicker,this::showThemePicker,this::chooseWidgetPage,this::showLauncherSettings}; for(int i=0;i<keys.length;i++){LinearLayout block=Ui.column(this,0);block.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);Runnable run=runs[i];block.addView(overviewIcon(keys[i],labels[i],run),new LinearLayout.LayoutParams(Ui.dp(this,42),Ui.dp(this,42)));TextView label=Ui.text(this,labels[i],12,Color.WHITE,false);label.setGravity(Gravity.CENTER);label.setMaxLines(2);block.addView(label,new LinearLayout.LayoutParams(-1,-2));block.setOnClickListener(v->run.run());actions.addView(block,new LinearLayout.LayoutParams(0,-1,1));} root.addView(actions,Ui.matchHeight(82,this)); setContentView(root); int restore=Math.max(0,Math.min(pages,lastPublicPage));scroll.post(()->scroll.scrollTo(restore*pageWidth,0));
}
private void confirmDeleteHomePage(int page){
// The last remaining page cannot be deleted, so no dialog is shown for it.
if(SecurePrefs.homePageCount(this)<=1)return;
new AlertDialog.Builder(this).setTitle("Apagar página?").setMessage("Os atalhos e widgets serão removidos desta página. Seus aplicativos continuarão instalados.").setNegativeButton("Cancelar",null).setPositiveButton("Apagar",(d,w)->deleteHomePage(page)).show();
}
/**
 * Counts what the home grid would show: each folder with at least one visible member counts once,
 * and each remaining home app counts once unless it is discreet, hidden, docked or already inside
 * a folder.
 */
private int homeVisibleItemCount(){Set<String> pkgs=SecurePrefs.homePackages(this),hidden=SecurePrefs.discreetPackages(this),locked=SecurePrefs.hiddenPackages(this),dock=dockPackages();Map<String,Set<String>> folders=SecurePrefs.folders(this);Set<String> inFolder=new HashSet<>();int count=0;for(Set<String> group:folders.values()){boolean visible=false;for(String pkg:group){inFolder.add(pkg);if(pkgs.contains(pkg)&&!hidden.contains(pkg)&&!locked.contains(pkg))visible=true;} if(visible)count++;}for(AppEntry app:apps)if(pkgs.contains(app.packageName)&&!hidden.contains(app.packageName)&&!locked.contains(app.packageName)&&!dock.contains(app.packageName)&&!inFolder.contains(app.packageName))count++;return count;}
/**
 * Swaps page indexes from and to in every stored icon position, widget page and the main page,
 * leaving all other pages alone. showPublic rebuilds publicAppsHost in the new order, and the
 * overview is posted so snapshots are drawn after those pages are laid out.
 */
private void swapHomePages(int from,int to){if(from<0||to<0||to>=SecurePrefs.homePageCount(this))return;for(Map.Entry<String,int[]> item:SecurePrefs.homePositions(this).entrySet()){int[] v=item.getValue();if(v==null||v.length<3)continue;int p=v[0]==from?to:(v[0]==to?from:v[0]);SecurePrefs.setHomePosition(this,item.getKey(),p,v[1],v[2]);}for(int id:SecurePrefs.visibleWidgetIds(this)){int p=SecurePrefs.widgetPage(this,id);SecurePrefs.setWidgetLayout(this,id,p==from?to:p==to?from:p,SecurePrefs.widgetColumns(this,id),SecurePrefs.widgetRows(this,id));}int main=SecurePrefs.homeMainPage(this);SecurePrefs.setHomeMainPage(this,main==from?to:main==to?from:main);restorePublicPage=to;showPublic();publicAppsHost.post(this::showHomeEditMode);}
// Without saved positions, pages are filled in order with 20 items each.
private Set<String> homePagePackages(int page){Map<String,int[]> positions=SecurePrefs.homePositions(this);if(!positions.isEmpty()){Set<String> out=new HashSet<>();for(Map.Entry<String,int[]> entry:positions.entrySet()){int[] pos=entry.getValue();if(pos==null||pos.length<3||pos[0]!=page)continue;if(entry.getKey().startsWith("folder:")){Set<String> group=SecurePrefs.folders(this).get(entry.getKey().substring("folder:".length()));if(group!=null)out.addAll(group);}else out.add(entry.getKey());}return out;}List<Set<String>> models=new ArrayList<>();Set<String> pkgs=SecurePrefs.homePackages(this),hidden=SecurePrefs.discreetPackages(this),locked=SecurePrefs.hiddenPackages(this),dock=dockPackages();Map<String,Set<String>> folders=SecurePrefs.folders(this);Set<String> inFolder=new HashSet<>();for(Set<String> group:folders.values()){Set<String> show=new HashSet<>();for(String pkg:group){inFolder.add(pkg);if(pkgs.contains(pkg)&&!hidden.contains(pkg)&&!locked.contains(pkg))show.add(pkg);}if(!show.isEmpty())models.add(show);}for(AppEntry app:apps)if(pkgs.contains(app.packageName)&&!hidden.contains(app.packageName)&&!locked.contains(app.packageName)&&!dock.contains(app.packageName)&&!inFolder.contains(app.packageName))models.add(new HashSet<>(Collections.singleton(app.packageName)));Set<String> out=new HashSet<>();int start=page*20,end=Math.min(models.size(),start+20);for(;start<end;start++)out.addAll(models.get(start));return out;}
/**
 * Collects the page's packages before positions are rewritten, since homePagePackages reads the
 * old positions. Packages on the page are taken off home, and any folder sharing a package with
 * them is removed whole. Widgets on the page are deleted, later pages shift down one index, and
 * the main page follows. For example, with three pages and main page 2, deleting page 2 leaves two
 * pages and sets main to min(2, 1) = 1.
 */
private void deleteHomePage(int page){Set<String> victims=homePagePackages(page);for(String pkg:victims){SecurePrefs.setHomePackage(this,pkg,false);SecurePrefs.setRemovedFromHome(this,pkg,true);}for(Map.Entry<String,Set<String>> folder:SecurePrefs.folders(this).entrySet()){Set<String> overlap=new HashSet<>(folder.getValue());overlap.retainAll(victims);if(!overlap.isEmpty())SecurePrefs.removeFolder(this,folder.getKey());}for(int id:new HashSet<>(SecurePrefs.visibleWidgetIds(this))){int wp=SecurePrefs.widgetPage(this,id);if(wp==page){SecurePrefs.setWidgetId(this,id,false);deleteWidgetGroup(id);}else if(wp>page)SecurePrefs.setWidgetLayout(this,id,wp-1,SecurePrefs.widgetColumns(this,id),SecurePrefs.widgetRows(this,id));}Map<String,int[]> p=SecurePrefs.homePositions(this),next=new HashMap<>();for(Map.Entry<String,int[]> e:p.entrySet()){int[] v=e.getValue();if(v==null||v.length<3||v[0]==page)continue;next.put(e.getKey(),new int[]{v[0]>page?v[0]-1:v[0],v[1],v[2]});}SecurePrefs.writeHomePositions(this,next);int main=SecurePrefs.homeMainPage(this),pages=Math.max(1,SecurePrefs.homePageCount(this)-1);SecurePrefs.setHomePageCount(this,pages);SecurePrefs.setHomeMainPage(this,main>page?main-1:main==page?Math.min(page,pages-1):main);showHomeEditMode();}
/**
 * Builds a rounded tile with a large symbol above a label of up to two lines; tapping anywhere on
 * the tile runs the action.
 */
private View homeEditAction(String symbol,String label,Runnable runnable){LinearLayout block=Ui.column(this,2);block.setGravity(Gravity.CENTER);block.setBackground(Ui.ripple(Ui.rounded(Color.argb(85,24,25,31),Color.argb(65,255,255,255),18,this)));TextView icon=Ui.text(this,symbol,25,Color.WHITE,false);icon.setGravity(Gravity.CENTER);block.addView(icon,Ui.matchHeight(37,this));TextView text=Ui.text(this,label,10,Color.WHITE,false);text.setGravity(Gravity.CENTER);text.setMaxLines(2);block.addView(text);block.setOnClickListener(v->runnable.run());return block;}
/**
 * Zero width with weight 1 makes the tiles share a row equally, with 3 dp gaps on each side.
 */
private LinearLayout.LayoutParams homeEditActionParams(){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-1,1);p.setMargins(Ui.dp(this,3),0,Ui.dp(this,3),0);return p;}
/**
 * Offers only JPEG, PNG and WebP through the document picker; the result is tagged with request
 * code 4104, and a device with no picker gets a toast instead of a crash.
 */
private void openWallpaperPicker(){Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/jpeg","image/png","image/webp"});try{startActivityForResult(intent,4104);}catch(ActivityNotFoundException e){Toast.makeText(this,"Galeria de imagens indisponível.",Toast.LENGTH_LONG).show();}}
/**
 * GIFs are refused by MIME type before decoding. On API 28 and above, ImageDecoder is asked for a
 * software-backed bitmap so its pixels can be read for compressing and for setBitmap. The image is
 * saved as a JPEG at quality 94 in the app's files directory. A failure to set the system
 * wallpaper is ignored, so the launcher theme still switches; any other IO or runtime error only
 * shows a toast and leaves the theme unchanged.
 */
private void applyWallpaperImage(Uri uri){String type=getContentResolver().getType(uri);if(type!=null&&type.equalsIgnoreCase("image/gif")){Toast.makeText(this,"Escolha uma imagem JPG, PNG ou WebP.",Toast.LENGTH_LONG).show();return;}try{Bitmap bitmap;if(Build.VERSION.SDK_INT>=28){ImageDecoder.Source source=ImageDecoder.createSource(getContentResolver(),uri);bitmap=ImageDecoder.decodeBitmap(source,(decoder,info,src)->decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE));}else{try(InputStream input=getContentResolver().openInputStream(uri)){bitmap=BitmapFactory.decodeStream(input);}}if(bitmap==null)throw new IOException("Imagem inválida");try(FileOutputStream out=new FileOutputStream(new File(getFilesDir(),"launcher_wallpaper.jpg"))){if(!bitmap.compress(Bitmap.CompressFormat.JPEG,94,out))throw new IOException("Falha ao salvar imagem");}try{WallpaperManager.getInstance(this).setBitmap(bitmap);}catch(IOException|RuntimeException ignored){}bitmap.recycle();SecurePrefs.setLauncherTheme(this,"wallpaper");showPublic();}catch(IOException|RuntimeException e){Toast.makeText(this,"Não foi possível usar esta imagem.",Toast.LENGTH_LONG).show();}}
/**
 * If the stored theme matches none of the ids, the first entry ("wallpaper") is preselected;
 * choosing an entry saves it and rebuilds the public screen.
 */
private void showThemePicker(){String[] names={"Papel de parede","Grafite","Azul","Claro"};String[] ids={"wallpaper","graphite","blue","light"};String current=SecurePrefs.launcherTheme(this);int checked=0;for(int i=0;i<ids.length;i++)if(ids[i].equals(current))checked=i;new AlertDialog.Builder(this).setTitle("Temas").setSingleChoiceItems(names,checked,(d,i)->{SecurePrefs.setLauncherTheme(this,ids[i]);d.dismiss();showPublic();}).setNegativeButton("Cancelar",null).show();}
/**
 * The grid entry only shows a toast. The other two both clear the custom app order, and the last
 * one also clears every removed-from-home flag, so those apps can return; the app list is then
 * reloaded.
 */
private void showLauncherSettings(){String[] items={"Grade 4 × 4","Reorganizar aplicativos alfabeticamente","Limpar organização personalizada"};new AlertDialog.Builder(this).setTitle("Configurações da tela inicial").setItems(items,(d,i)->{if(i==0){Toast.makeText(this,"A grade atual é 4 × 4.",Toast.LENGTH_SHORT).show();return;}SecurePrefs.setLauncherOrder(this,new ArrayList<>());if(i==2)for(String pkg:SecurePrefs.removedFromHome(this))SecurePrefs.setRemovedFromHome(this,pkg,false);loadApps(false);}).setNegativeButton("Fechar",null).show();}
/**
 * Holds one launchable app's label, package name and icon; the fields never change after
 * construction.
 */
static final class AppEntry {
	final String label;
	final String packageName;
	final Drawable icon;
	AppEntry(String label, String packageName, Drawable icon) { this.label = label; this.packageName = packageName; this.icon = icon; }
}
}
