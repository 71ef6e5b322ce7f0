/*
 * Builds the live-TV screen over a full-screen video preview: a header with brand, title and
 * search, home and back buttons, then a row of three panels holding categories, the channel list,
 * and a stage with player status, an EPG card and four action buttons. Picking a category
 * re-filters the channel list, and picking a channel goes through activity.protect and
 * activity.play into the preview frame. playing(item) then fills the card and enables the actions.
 * D-pad moves are handled by key listeners that call focusList or focusControl. Both of these bump
 * focusRevision, so a deferred focus request that is still pending drops itself once focus has
 * moved elsewhere.
 */
package com.talvilor.maxplayultra;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Passes "live" and false to CatalogScreen. It fills the inherited query, grid, categories,
 * status, count and adapter fields itself inside show().
 */
final class LiveScreen extends CatalogScreen {
    final TvStyle ui;
    /**
     * The views of the EPG card and the stage are kept as fields so playing() and render() can
     * update them after show() has built them.
     */
    FrameLayout video, stage, epgCard; TextView liveBadge, time, now, next, name, remaining, channelCount;
    ImageView channelLogo; ProgressBar progress; Repository.Item current;
    Button full, favorite, epg, audio, searchButton, homeButton, backButton;
    /**
     * channelFocus and categoryFocus remember the last focused row of each list so that moving
     * sideways returns there. focusRevision is a ticket counter; every focus move increments it,
     * which invalidates older deferred focus retries.
     */
    int channelFocus = 0, categoryFocus = 0, focusRevision = 0;
    LiveScreen(MainActivity activity) { super(activity, "live", false); ui = new TvStyle(activity); }
    /**
     * show() rebuilds the whole root, so it must run before any other method touches the views.
     * Children are added in z-order: video first, then the shade, then the body, so the UI draws
     * over the preview.
     */
    @Override
    void show() {
        // Registers this screen and routes the activity's leave and resume hooks to suspend() and
        // resume().
        activity.page("live", true); activity.liveScreen = this; activity.leaveScreen = this::suspend; activity.resumeScreen = this::resume;
        activity.root.removeAllViews(); video = new FrameLayout(activity); video.setTag("live-preview"); video.setBackgroundColor(Color.BLACK);
        // previewHost is pointed at this frame; resume() re-points it because another screen may
        // replace it.
        activity.root.addView(video, new FrameLayout.LayoutParams(-1,-1)); activity.previewHost = video;
        // The gradient darkens the top and bottom edges of the video and leaves the middle nearly
        // clear.
        View shade=new View(activity);shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xA6000000,0x08000000,0x00000000,0x88000000}));activity.root.addView(shade,new FrameLayout.LayoutParams(-1,-1));
        activity.root.addView(activity.body, new FrameLayout.LayoutParams(-1,-1));
        activity.body.setPadding(ui.px(28),ui.px(15),ui.px(28),ui.px(17)); LinearLayout header=activity.row();

        MaxProCatalogStyle.Brand brand=new MaxProCatalogStyle.Brand(activity);header.addView(brand,new LinearLayout.LayoutParams(ui.px(218),ui.px(58)));
        // The title switches to the children's wording when the inherited kids flag is set.
        View brandDivider=new View(activity);brandDivider.setBackgroundColor(0xFF8D2730);LinearLayout.LayoutParams dividerParams=new LinearLayout.LayoutParams(ui.px(1),ui.px(34));dividerParams.setMargins(ui.px(20),0,ui.px(22),0);header.addView(brandDivider,dividerParams);TextView title=ui.text(kids?"CANAIS INFANTIS":"CANAIS AO VIVO",27,UltraUI.WHITE);title.setTypeface(null,Typeface.BOLD);header.addView(title,new LinearLayout.LayoutParams(0,-1,1));
        // query is never added to the layout. It only holds the filter text; openSearch() writes
        // into it, and the watch registered at the end of show() reacts to the change.
        query=activity.field("Buscar canais",false);searchButton=headerButton("Buscar","search",this::openSearch);homeButton=headerButton("Início","home",()->activity.home(false));backButton=headerButton("Voltar","back",activity::onBackPressed);
        // Header D-pad rules: LEFT walks back through the buttons and leaves the first one for the
        // channel list at channelFocus. RIGHT clamps at index 2, so on Voltar it stays put. DOWN
        // always goes to the channel list. UP is consumed so focus cannot leave the header upward.
        Button[] navigation={searchButton,homeButton,backButton};for(int n=0;n<navigation.length;n++){int at=n;Button button=navigation[n];button.setPadding(ui.px(12),0,ui.px(10),0);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ui.px(114),ui.px(42));p.leftMargin=ui.px(8);header.addView(button,p);button.setOnKeyListener((v,key,event)->{if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;if(key==KeyEvent.KEYCODE_DPAD_LEFT){if(at>0)focusControl(navigation[at-1]);else focusList(grid,channelFocus);return true;}if(key==KeyEvent.KEYCODE_DPAD_RIGHT){focusControl(navigation[Math.min(at+1,2)]);return true;}if(key==KeyEvent.KEYCODE_DPAD_DOWN){focusList(grid,channelFocus);return true;}return key==KeyEvent.KEYCODE_DPAD_UP;});}
        activity.body.addView(header,new LinearLayout.LayoutParams(-1,ui.px(74)));

        // Baseline alignment is off, and height weight 1 lets the panel row take everything below
        // the 74-pixel header.
        LinearLayout area=activity.row();area.setBaselineAligned(false);activity.body.addView(area,new LinearLayout.LayoutParams(-1,0,1));
        // Categories panel, weight 22 of the row. At list level UP is swallowed and RIGHT jumps to
        // the channel list's remembered row.
        LinearLayout left=panel(area,22,0);TextView catTitle=ui.text("Categorias",16,UltraUI.WHITE);catTitle.setTypeface(null,Typeface.BOLD);catTitle.setPadding(ui.px(10),0,0,0);left.addView(catTitle,new LinearLayout.LayoutParams(-1,ui.px(32)));categories=new RecyclerView(activity);categories.setTag("catalog-categories");categories.setId(View.generateViewId());categories.setLayoutManager(new LinearLayoutManager(activity));categories.setItemAnimator(null);categories.setClipToPadding(false);categories.setOnKeyListener((v,key,event)->{if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;if(key==KeyEvent.KEYCODE_DPAD_UP)return true;if(key==KeyEvent.KEYCODE_DPAD_RIGHT){focusList(grid,channelFocus);return true;}return false;});
        left.addView(categories,new LinearLayout.LayoutParams(-1,0,1));

        // channelCount is also stored in the inherited count field. The ☰ glyph is decorative text
        // with no listener.
        LinearLayout center=panel(area,30,8);LinearLayout centerHeader=activity.row();channelCount=ui.text("Canais",17,UltraUI.WHITE);count=channelCount;channelCount.setTypeface(null,Typeface.BOLD);channelCount.setPadding(ui.px(8),0,0,0);centerHeader.addView(channelCount,new LinearLayout.LayoutParams(0,-1,1));TextView menu=ui.text("☰",25,UltraUI.MUTED);menu.setGravity(Gravity.CENTER);centerHeader.addView(menu,new LinearLayout.LayoutParams(ui.px(42),-1));center.addView(centerHeader,new LinearLayout.LayoutParams(-1,ui.px(39)));FrameLayout content=new FrameLayout(activity);center.addView(content,new LinearLayout.LayoutParams(-1,0,1));
        // Channel-list key rules: UP goes to the search button, LEFT to the categories at
        // categoryFocus. RIGHT goes to Tela cheia only once it is enabled; it is consumed either
        // way.
        grid=new RecyclerView(activity);grid.setTag("catalog-grid");grid.setId(View.generateViewId());grid.setLayoutManager(new LinearLayoutManager(activity));grid.setItemAnimator(null);grid.setClipToPadding(false);grid.setNextFocusUpId(searchButton.getId());grid.setOnKeyListener((v,key,event)->{if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;if(key==KeyEvent.KEYCODE_DPAD_UP){focusControl(searchButton);return true;}if(key==KeyEvent.KEYCODE_DPAD_LEFT){focusList(categories,categoryFocus);return true;}if(key==KeyEvent.KEYCODE_DPAD_RIGHT){if(full.isEnabled())focusControl(full);return true;}return false;});content.addView(grid,new FrameLayout.LayoutParams(-1,-1));
        // status sits in the same FrameLayout as the grid and overlays it.
        status=ui.text("Carregando canais...",15,UltraUI.MUTED);status.setGravity(Gravity.CENTER);status.setMaxLines(3);status.setPadding(ui.px(12),0,ui.px(12),0);content.addView(status,new FrameLayout.LayoutParams(-1,-1));
        // When the grid's height changes, row height becomes max(px(54), h/6 − px(6)), so about
        // six rows fill the list. For example, a 600-pixel list, where px(6) is 6, gives 94-pixel
        // rows. Visible holders are resized at once, and requestLayout is posted rather than
        // called so it runs after the current layout pass.
        adapter=new Channels();grid.setAdapter(adapter);grid.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,orr,ob)->{int h=b-t;if(h>0&&h!=ob-ot){adapter.liveHeight=Math.max(ui.px(54),(h/6)-ui.px(6));for(int n=0;n<grid.getChildCount();n++){adapter.bindSize((MainActivity.ItemHolder)grid.getChildViewHolder(grid.getChildAt(n)),false);}grid.post(grid::requestLayout);}});
        // The playerStatus bottom margin of 245 clears the EPG card, whose top edge is at 62 + 174
        // = 236 from the stage bottom. The four actions start disabled and unfocusable until
        // playing() enables them. The data observer keeps the "Canais (n)" count current. Query
        // changes reset focus to row 0 and invalidate pending focus before filtering, and the
        // final filter() fills the list for the first time.
        stage=new FrameLayout(activity);LinearLayout.LayoutParams stageParams=new LinearLayout.LayoutParams(0,-1,48);stageParams.leftMargin=ui.px(8);area.addView(stage,stageParams);activity.playerStatus=ui.text("Selecione um canal para iniciar",17,UltraUI.WHITE);activity.playerStatus.setGravity(Gravity.CENTER);activity.playerStatus.setMaxLines(3);activity.playerStatus.setPadding(ui.px(20),0,ui.px(20),0);FrameLayout.LayoutParams statusParams=new FrameLayout.LayoutParams(-1,-1);statusParams.bottomMargin=ui.px(245);stage.addView(activity.playerStatus,statusParams);addEpgCard();addActions();Button[] buttons={full,favorite,epg,audio};for(int n=0;n<4;n++){Button button=buttons[n];button.setNextFocusUpId(grid.getId());button.setEnabled(false);button.setFocusable(false);}UltraUI.linkRow(full,favorite,epg,audio);full.setNextFocusLeftId(grid.getId());favorite.setNextFocusLeftId(full.getId());epg.setNextFocusLeftId(favorite.getId());audio.setNextFocusLeftId(epg.getId());grid.setNextFocusRightId(full.getId());grid.setNextFocusLeftId(categories.getId());categories.setNextFocusRightId(grid.getId());adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver(){@Override public void onChanged(){updateCount();}@Override public void onItemRangeInserted(int p,int c){updateCount();}@Override public void onItemRangeRemoved(int p,int c){updateCount();}});configureActions();showCategories();activity.watch(query,()->{focusRevision++;channelFocus=0;resetPosition=true;filter();});filter();
    }
    /**
     * Builds the 174-pixel EPG card anchored 62 pixels above the stage bottom, just over the
     * 52-pixel action row with its 7-pixel margin. It holds the logo, a badge/time/remaining line,
     * a 0–1000 progress bar, the channel name, and the now and next lines. The texts shown here
     * are defaults until render() runs.
     */
    void addEpgCard(){epgCard=new FrameLayout(activity);epgCard.setBackground(UltraUI.box(0xD90A090A,0xFF56363C,ui.px(12)));epgCard.setPadding(ui.px(16),ui.px(11),ui.px(16),ui.px(9));FrameLayout.LayoutParams cp=new FrameLayout.LayoutParams(-1,ui.px(174),Gravity.BOTTOM);cp.setMargins(ui.px(11),0,ui.px(11),ui.px(62));stage.addView(epgCard,cp);LinearLayout column=activity.column();epgCard.addView(column,new FrameLayout.LayoutParams(-1,-1));LinearLayout top=activity.row();channelLogo=new ImageView(activity);channelLogo.setTag("live-epg-logo");channelLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);channelLogo.setPadding(ui.px(5),ui.px(5),ui.px(5),ui.px(5));channelLogo.setBackground(UltraUI.box(0xA0130E10,0xFF5D2730,ui.px(9)));channelLogo.setImageResource(R.drawable.cine_launcher);channelLogo.setContentDescription("Logo do canal");top.addView(channelLogo,new LinearLayout.LayoutParams(ui.px(55),ui.px(54)));LinearLayout info=activity.column();info.setPadding(ui.px(13),0,0,0);top.addView(info,new LinearLayout.LayoutParams(0,-1,1));LinearLayout liveLine=activity.row();liveBadge=ui.text("SEM EPG",12,UltraUI.MUTED);liveBadge.setGravity(Gravity.CENTER);liveBadge.setBackground(UltraUI.box(0xFF3B3033,0xFF554247,ui.px(8)));liveLine.addView(liveBadge,new LinearLayout.LayoutParams(ui.px(70),ui.px(25)));time=ui.text("",14,UltraUI.WHITE);time.setPadding(ui.px(10),0,0,0);liveLine.addView(time,new LinearLayout.LayoutParams(0,ui.px(25),1));remaining=ui.text("",13,UltraUI.MUTED);remaining.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);liveLine.addView(remaining,new LinearLayout.LayoutParams(ui.px(112),ui.px(25)));info.addView(liveLine);progress=new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal);progress.setMax(1000);progress.setProgressTintList(ColorStateList.valueOf(0xFFE50914));progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF554247));info.addView(progress,new LinearLayout.LayoutParams(-1,ui.px(9)));name=ui.text("Nenhum canal selecionado",20,UltraUI.WHITE);name.setTypeface(null,Typeface.BOLD);info.addView(name,new LinearLayout.LayoutParams(-1,ui.px(28)));column.addView(top,new LinearLayout.LayoutParams(-1,ui.px(58)));now=ui.text("Programação indisponível",14,UltraUI.WHITE);now.setTag("live-now");column.addView(now,new LinearLayout.LayoutParams(-1,ui.px(24)));next=ui.text("Próximo: Programação indisponível",14,UltraUI.MUTED);next.setTag("live-next");column.addView(next,new LinearLayout.LayoutParams(-1,ui.px(24)));}
    /**
     * The EPG action does nothing while no channel is current; audio opens the activity's
     * audio-track chooser.
     */
    void addActions(){LinearLayout actions=activity.row();FrameLayout.LayoutParams ap=new FrameLayout.LayoutParams(-1,ui.px(52),Gravity.BOTTOM);ap.setMargins(ui.px(11),0,ui.px(11),ui.px(7));stage.addView(actions,ap);full=action(actions,"Tela cheia","tv",activity::toggleFull);favorite=action(actions,"Favorito","heart",this::favorite);epg=action(actions,"EPG","epg",()->{if(current!=null)activity.showEpg(current,true);});audio=action(actions,"Áudio","audio",()->activity.tracks(C.TRACK_TYPE_AUDIO));}
    /**
     * Adds a rounded column panel to the row with the given width weight and left margin, and
     * returns it for filling.
     */
    LinearLayout panel(LinearLayout into,float weight,int margin){LinearLayout panel=activity.column();panel.setBackground(new MaxProCatalogStyle.Surface(ui.px(11)));panel.setPadding(ui.px(6),ui.px(6),ui.px(6),ui.px(6));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-1,weight);p.leftMargin=ui.px(margin);into.addView(panel,p);return panel;}
    /**
     * Header buttons carry a red 20-pixel icon on the left and a "live-header-" tag built from the
     * icon name.
     */
    Button headerButton(String label,String icon,Runnable action){Button b=ui.button(label,null,action);b.setTag("live-header-"+icon);b.setTextSize(TypedValue.COMPLEX_UNIT_PX,ui.px(14));b.setCompoundDrawablePadding(ui.px(7));b.setCompoundDrawables(new CineStyle.Icon(icon,ui.px(20),0xFFE50914),null,null,null);b.setBackground(new MaxProCatalogStyle.Surface(ui.px(13)));return b;}
    /**
     * Action buttons share the row equally (weight 1 each) and are tagged "live-" plus the icon
     * name.
     */
    Button action(LinearLayout row,String label,String icon,Runnable action){Button b=ui.button(label,null,action);TvStyle.focus(b,false,ui.px(11));b.setTag("live-"+icon);b.setPadding(ui.px(7),0,ui.px(7),0);b.setTextSize(TypedValue.COMPLEX_UNIT_PX,ui.px(13));b.setCompoundDrawablePadding(ui.px(6));b.setCompoundDrawables(new CineStyle.Icon(icon,ui.px(20),0xFFE50914),null,null,null);b.setBackground(new MaxProCatalogStyle.Surface(ui.px(11)));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-1,1);p.setMargins(ui.px(3),0,ui.px(3),0);row.addView(b,p);return b;}
    /**
     * The null check covers calls arriving before show() has created the label.
     */
    void updateCount(){if(channelCount!=null)channelCount.setText("Canais ("+adapter.getItemCount()+")");}
    /**
     * Starts with three fixed entries, all, fav and recent, then adds the stored live categories.
     * Any id in the hidden_live preference set is skipped, and in kids mode only categories
     * accepted by kidsCategory are kept. Categories picks icons by position, so these three must
     * stay first.
     */
    @Override
    void showCategories(){List<Repository.Category> list=new ArrayList<>();list.add(new Repository.Category("all","Todos"));list.add(new Repository.Category("fav","Favoritos"));list.add(new Repository.Category("recent","Recentes"));for(Repository.Category category:repo.categories.getOrDefault("live",Collections.emptyList()))if(!repo.prefs.getStringSet("hidden_live",Collections.emptySet()).contains(category.id)&&(!kids||kidsCategory(category)))list.add(category);categories.setAdapter(new Categories(list));}
    /**
     * Categories whose name Rules.adult flags only apply after activity.pin succeeds. Applying
     * resets the channel focus to 0, bumps the focus ticket, marks the category selected in its
     * adapter, and re-filters.
     */
    void choose(Repository.Category c){Runnable r=()->{selected=c.id;focusRevision++;channelFocus=0;resetPosition=true;((Categories)categories.getAdapter()).select(c.id);filter();};if(Rules.adult(c.name))activity.pin(r);else r.run();}
    /**
     * If the tapped channel is already loaded in a live player, the call returns without
     * restarting playback. The play queue is the whole live catalog, not the filtered list, and
     * playback starts at position 0 in the preview frame.
     */
    void choose(Repository.Item item){activity.protect(item,()->{if(activity.playing!=null&&activity.player!=null&&activity.playing.id.equals(item.id))return;current=item;activity.queue=repo.catalogs.getOrDefault("live",Collections.emptyList());activity.play(item,video,false,0L);});}
    /**
     * Shows the loading text, sets the name and logo (falling back to the launcher drawable), and
     * enables and focuses-in all four actions. It then syncs the favorite state and row highlight,
     * and renders the EPG computed from activity.liveEpg at the current Unix time in seconds.
     */
    void playing(Repository.Item item){current=item;activity.playerStatus.setText("Carregando canal...");activity.playerStatus.setVisibility(View.VISIBLE);name.setText(item.name);channelLogo.setContentDescription("Logo do canal "+item.name);Glide.with(activity).load(item.image).override(ui.px(110),ui.px(110)).fitCenter().placeholder(R.drawable.cine_launcher).error(R.drawable.cine_launcher).into(channelLogo);Button[] buttons={full,favorite,epg,audio};for(Button b:buttons){b.setEnabled(true);b.setFocusable(true);}favorite.setSelected(repo.db.favorite(session,item));refreshSelection();render(new LiveProgram(activity.liveEpg,System.currentTimeMillis()/1000));}
    /**
     * Matches rows by the item id stored as each row's tag in onBindViewHolder. Only attached rows
     * are touched; others pick up selection when rebound.
     */
    void refreshSelection(){for(int n=0;n<grid.getChildCount();n++){View v=grid.getChildAt(n);v.setSelected(current!=null&&current.id.equals(v.getTag()));}}
    /**
     * When the favorites category is showing, it re-filters so a removed channel leaves the list.
     */
    void favorite(){if(current==null)return;repo.db.toggleFavorite(session,current);favorite.setSelected(repo.db.favorite(session,current));if(selected.equals("fav"))filter();}
    /**
     * Without EPG data the progress bar turns INVISIBLE rather than GONE, so the card layout does
     * not shift, and the badge falls back to the grey "SEM EPG" style.
     */
    void render(LiveProgram program){if(current==null)return;time.setText(program.time());now.setText(program.available()?"Agora: "+program.title():"Programação indisponível");next.setText("Próximo: "+program.nextTitle());progress.setVisibility(program.available()?View.VISIBLE:View.INVISIBLE);progress.setProgress(program.progress());remaining.setText(program.available()?remaining(program.end-program.now):"");liveBadge.setText(program.available()?"AO VIVO":"SEM EPG");liveBadge.setTextColor(program.available()?UltraUI.WHITE:UltraUI.MUTED);liveBadge.setBackground(UltraUI.box(program.available()?0xFFE50914:0xFF3B3033,program.available()?0xFFE50914:0xFF554247,ui.px(8)));}
    /**
     * remaining() rounds down to whole minutes with a floor of 1: 125 s gives "2 min", 30 s gives
     * "1 min", and 0 or less gives an empty string. suspend() bumps the focus ticket to stop
     * pending retries and unregisters only if this is still the live screen. resume() re-points
     * previewHost and restarts the current channel if the player was released.
     */
    String remaining(long seconds){if(seconds<=0)return"";return Math.max(1,seconds/60)+" min restantes";}@Override void suspend(){focusRevision++;super.suspend();if(activity.liveScreen==this)activity.liveScreen=null;}@Override void resume(){activity.liveScreen=this;super.resume();activity.previewHost=video;if(current!=null&&activity.player==null){activity.queue=repo.catalogs.getOrDefault("live",Collections.emptyList());activity.play(current,video,false,0L);}}
    /**
     * Returns false for key-ups and unbound rows so the system handles them. UP and DOWN move one
     * row; above the first channel goes to search, and other ends are consumed. LEFT from channels
     * goes to categories and is swallowed in categories. RIGHT from categories goes to channels,
     * and from channels goes to Tela cheia, or to search while it is disabled.
     */
    boolean listKey(RecyclerView list,int position,int key,KeyEvent event){if(event.getAction()!=KeyEvent.ACTION_DOWN||position==RecyclerView.NO_POSITION)return false;if(key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN){int next=position+(key==KeyEvent.KEYCODE_DPAD_UP?-1:1);if(next>=0&&next<list.getAdapter().getItemCount())focusList(list,next);else if(list==grid&&next<0)focusControl(searchButton);return true;}if(key==KeyEvent.KEYCODE_DPAD_LEFT){if(list==grid)focusList(categories,categoryFocus);return true;}if(key==KeyEvent.KEYCODE_DPAD_RIGHT){if(list==categories)focusList(grid,channelFocus);else focusControl(full.isEnabled()?full:searchButton);return true;}return false;}
    /**
     * An empty list sends focus to the search button. Otherwise the position is clamped, so 12 in
     * a 5-item list becomes 4, and remembered. If the row is not laid out, the list scrolls and
     * focusAfterLayout tries once per frame, up to nine times. It gives up if the screen is
     * inactive, fullscreen, or another focus move changed the ticket.
     */
    void focusList(RecyclerView list,int position){int ticket=++focusRevision;int size=list.getAdapter()==null?0:list.getAdapter().getItemCount();if(size==0){focusControl(searchButton);return;}int at=Math.max(0,Math.min(position,size-1));if(list==grid)channelFocus=at;else if(list==categories)categoryFocus=at;list.stopScroll();View item=list.getLayoutManager().findViewByPosition(at);if(item!=null)item.requestFocus();else{list.scrollToPosition(at);focusAfterLayout(list,at,ticket,0);}}
    // Retries on later frames until the row is laid out, unless focus has moved on meanwhile.
    void focusAfterLayout(RecyclerView list,int at,int ticket,int attempts){list.postOnAnimation(()->{if(!active||activity.fullscreen||ticket!=focusRevision)return;View item=list.getLayoutManager().findViewByPosition(at);if(item!=null)item.requestFocus();else if(attempts<8)focusAfterLayout(list,at,ticket,attempts+1);});}
    /**
     * focusControl bumps the ticket so a pending list retry cannot steal focus back. The action
     * row walks LEFT to the channel list from Tela cheia, clamps RIGHT at Áudio, sends UP to
     * search, and consumes DOWN.
     */
    void focusControl(View view){focusRevision++;view.requestFocus();}void configureActions(){Button[] actions={full,favorite,epg,audio};for(int n=0;n<actions.length;n++){int at=n;actions[n].setOnKeyListener((v,key,event)->{if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;if(key==KeyEvent.KEYCODE_DPAD_LEFT){if(at==0)focusList(grid,channelFocus);else focusControl(actions[at-1]);return true;}if(key==KeyEvent.KEYCODE_DPAD_RIGHT){focusControl(actions[Math.min(at+1,3)]);return true;}if(key==KeyEvent.KEYCODE_DPAD_UP){focusControl(searchButton);return true;}return key==KeyEvent.KEYCODE_DPAD_DOWN;});}}
    /**
     * The dialog field starts with the current query and its cursor at the end. apply trims the
     * text into query, which triggers filtering through the watch in show(), then relabels the
     * search button, hides the keyboard and dismisses. Limpar clears the field and then applies.
     * The DOWN target assumes the actions container holds the buttons in the order added, making
     * index 2 Buscar. Closing returns focus to the search button.
     */
    void openSearch(){focusRevision++;UltraDialog dialog=new UltraDialog(activity,"Buscar canais");EditText input=activity.field("Nome do canal",false);input.setTag("live-search-input");input.setText(query.getText());input.setSelection(input.length());input.setImeOptions(EditorInfo.IME_ACTION_SEARCH|EditorInfo.IME_FLAG_NO_EXTRACT_UI);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,ui.px(52));p.topMargin=ui.px(18);dialog.box.addView(input,p);Runnable apply=()->{query.setText(input.getText().toString().trim());searchButton.setText(query.length()==0?"Buscar":"Busca ativa");searchButton.setSelected(query.length()>0);((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(),0);dialog.dialog.dismiss();};dialog.action("Cancelar",dialog.dialog::dismiss);dialog.action("Limpar",()->{input.setText("");apply.run();});dialog.action("Buscar",apply);input.setNextFocusDownId(dialog.actions.getChildAt(2).getId());input.setOnEditorActionListener((v,id,event)->{if(id==EditorInfo.IME_ACTION_SEARCH){apply.run();return true;}return false;});dialog.afterClose=()->focusControl(searchButton);dialog.show(input);dialog.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);input.post(()->((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input,InputMethodManager.SHOW_IMPLICIT));}
    /**
     * Channel rows all use liveHeight: 76 pixels at first, then the value set by the grid's layout
     * listener. The schedule prefers epg_start/epg_end over start/stop, giving "20:00 – 21:00"
     * when both exist and only the start when either is empty. Numbers are 1-based and
     * zero-padded, so position 4 shows "005". Long-press toggles favorite, syncs the action button
     * if the row is the current channel, and re-filters the favorites view.
     */
    final class Channels extends MainActivity.ItemAdapter{Channels(){LiveScreen.this.activity.super(true,LiveScreen.this::choose);liveHeight=ui.px(76);}@Override void bindSize(MainActivity.ItemHolder holder,boolean row){holder.itemView.getLayoutParams().height=liveHeight;}String channelSchedule(Repository.Item item){String start=item.json.optString("epg_start",item.json.optString("start",""));String stop=item.json.optString("epg_end",item.json.optString("stop",""));return start.isEmpty()||stop.isEmpty()?start:start+" – "+stop;}@Override public void onBindViewHolder(MainActivity.ItemHolder base,int pos){Channel holder=(Channel)base;Repository.Item item=getItem(pos).item;bindSize(holder,false);holder.name.setText(item.name);holder.number.setText(String.format(Locale.US,"%03d",pos+1));String quality=LiveProgram.declaredQuality(item.name);holder.meta.setText(quality);holder.meta.setVisibility(quality.isEmpty()?View.GONE:View.VISIBLE);holder.schedule.setText(channelSchedule(item));holder.progress.setProgress(0);holder.progress.setVisibility(View.GONE);holder.itemView.setTag(item.id);holder.itemView.setContentDescription(item.name);holder.itemView.setSelected(LiveScreen.this.current!=null&&LiveScreen.this.current.id.equals(item.id));holder.itemView.setOnClickListener(v->click.accept(item));holder.itemView.setNextFocusRightId(full.getId());holder.itemView.setNextFocusLeftId(categories.getId());holder.itemView.setNextFocusUpId(searchButton.getId());holder.itemView.setOnFocusChangeListener((v,focused)->{if(focused&&holder.getBindingAdapterPosition()!=RecyclerView.NO_POSITION)channelFocus=holder.getBindingAdapterPosition();v.invalidate();});holder.itemView.setOnKeyListener((v,key,event)->listKey(grid,holder.getBindingAdapterPosition(),key,event));holder.itemView.setOnLongClickListener(v->{UltraDialog.choices(activity,item.name,new String[]{repo.db.favorite(session,item)?"Remover dos favoritos":"Adicionar favorito"},"heart",0,choice->{repo.db.toggleFavorite(session,item);if(LiveScreen.this.current!=null&&LiveScreen.this.current.id.equals(item.id))favorite.setSelected(repo.db.favorite(session,item));if(LiveScreen.this.selected.equals("fav"))LiveScreen.this.filter();});return true;});Glide.with(activity).load(item.image).override(ui.px(60),ui.px(60)).fitCenter().placeholder(R.drawable.cine_launcher).error(R.drawable.cine_launcher).into(holder.image);}@Override public MainActivity.ItemHolder onCreateViewHolder(ViewGroup parent,int type){LinearLayout row=activity.row();row.setPadding(ui.px(8),ui.px(6),ui.px(8),ui.px(6));TvStyle.focus(row,false,ui.px(11));row.setBackground(new MaxProCatalogStyle.Surface(ui.px(11)));RecyclerView.LayoutParams p=new RecyclerView.LayoutParams(-1,liveHeight);p.setMargins(ui.px(2),ui.px(3),ui.px(2),ui.px(3));row.setLayoutParams(p);ImageView imageView=new ImageView(activity);imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);row.addView(imageView,new LinearLayout.LayoutParams(ui.px(48),-1));TextView number=ui.text("",12,UltraUI.MUTED);number.setGravity(Gravity.CENTER);row.addView(number,new LinearLayout.LayoutParams(ui.px(35),-1));LinearLayout details=activity.column();TextView title=ui.text("",14,UltraUI.WHITE);title.setMaxLines(2);details.addView(title,new LinearLayout.LayoutParams(-1,0,1));TextView schedule=ui.text("",11,UltraUI.MUTED);details.addView(schedule,new LinearLayout.LayoutParams(-1,ui.px(17)));ProgressBar progress=new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal);progress.setMax(1000);progress.setProgressTintList(ColorStateList.valueOf(0xFFE50914));progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF49363A));details.addView(progress,new LinearLayout.LayoutParams(-1,ui.px(4)));row.addView(details,new LinearLayout.LayoutParams(0,-1,1));TextView meta=ui.text("",11,UltraUI.MUTED);meta.setGravity(Gravity.CENTER);meta.setBackground(UltraUI.box(0xFF271C20,0xFF271C20,ui.px(6)));LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(ui.px(37),ui.px(26));mp.leftMargin=ui.px(5);row.addView(meta,mp);return new Channel(row,imageView,title,meta,number,schedule,progress);}}
    /**
     * Category rows split the measured list height evenly, minus px(6), with a px(30) floor; for
     * example, 500 pixels over 10 items gives 44 where px values are 1:1. Before the list is
     * measured, the created height of 43 stays. Icons are chosen by position (grid, heart, clock,
     * then tv) and tinted red when selected. The button's creation action is empty because bind
     * sets the real click listener.
     */
    final class Categories extends MainActivity.CategoryAdapter{Categories(List<Repository.Category> list){LiveScreen.this.activity.super(list,LiveScreen.this::choose);selected=LiveScreen.this.selected;}@Override public void onAttachedToRecyclerView(RecyclerView recyclerView){super.onAttachedToRecyclerView(recyclerView);host=recyclerView;}@Override public void onBindViewHolder(MainActivity.CategoryHolder base,int pos){Repository.Category c=items.get(pos);if(categories.getHeight()>0)base.button.getLayoutParams().height=Math.max(ui.px(30),(categories.getHeight()/Math.max(1,getItemCount()))-ui.px(6));base.button.setText(c.name);base.button.setTag(c.id);base.button.setContentDescription(c.name);base.button.setSelected(c.id.equals(selected));base.button.setCompoundDrawables(new UltraIcon(pos==0?"grid":pos==1?"heart":pos==2?"clock":"tv",ui.px(22),c.id.equals(selected)?0xFFE50914:UltraUI.WHITE),null,null,null);base.button.setOnClickListener(v->click.accept(c));base.button.setNextFocusRightId(grid.getId());base.button.setNextFocusUpId(categories.getId());base.button.setOnFocusChangeListener((v,focused)->{if(focused&&base.getBindingAdapterPosition()!=RecyclerView.NO_POSITION)categoryFocus=base.getBindingAdapterPosition();v.invalidate();});base.button.setOnKeyListener((v,key,event)->listKey(categories,base.getBindingAdapterPosition(),key,event));}@Override public MainActivity.CategoryHolder onCreateViewHolder(ViewGroup parent,int type){Button b=ui.button("",null,()->{});TvStyle.focus(b,false,ui.px(10));b.setTextSize(TypedValue.COMPLEX_UNIT_PX,ui.px(14));b.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);b.setPadding(ui.px(12),0,ui.px(8),0);b.setCompoundDrawablePadding(ui.px(14));b.setBackground(new MaxProCatalogStyle.Surface(ui.px(10)));RecyclerView.LayoutParams p=new RecyclerView.LayoutParams(-1,ui.px(43));p.setMargins(ui.px(2),ui.px(3),ui.px(2),ui.px(3));b.setLayoutParams(p);return new MainActivity.CategoryHolder(b);}}
    /**
     * Extends the shared item holder with the channel number, schedule line and per-row progress
     * bar used by Channels.
     */
    static final class Channel extends MainActivity.ItemHolder{final TextView number,schedule;final ProgressBar progress;Channel(View view,ImageView image,TextView name,TextView meta,TextView number,TextView schedule,ProgressBar progress){super(view,image,name,meta);this.number=number;this.schedule=schedule;this.progress=progress;}}
}
