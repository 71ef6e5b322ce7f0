/*
 * Builds a movie or series catalog page: a header with brand, title and Home/Back buttons, a
 * search field, a category rail and a poster grid. Kids and anime screens go through
 * showIllustrated, which positions views over a scene picture using a 1672x941 reference frame;
 * other screens go through show, which stacks rows in activity.body. Both paths fill the inherited
 * query, categories, grid, status, count and adapter fields, then call showCategories and filter.
 * Choosing a chip runs select, which updates the selection and filters again. Background category
 * builds are matched against categoryBuild so only the newest one is applied.
 */
package com.talvilor.maxplayultra;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class VodScreen extends CatalogScreen {
  /**
   * Incremented once per illustrated category build; the worker's result is applied only while
   * this still equals the ticket it was started with.
   */
  int categoryBuild;
  /**
   * Built from the activity and used for pixel conversion (px), text views, buttons and icons on
   * both layouts.
   */
  final TvStyle ui;

  VodScreen(MainActivity activity, String kind, boolean anime) {
    super(activity, kind, anime);
    this.ui = new TvStyle(activity);
  }

  @Override
  boolean animeScope() { return anime; }

  @Override
  boolean animeShortcut() { return false; }

  /**
   * The selected chip is checked before the anime flag, so the favorites and in-progress messages
   * take precedence; any other case falls back to the superclass message with the same unavailable
   * flag.
   */
  @Override
  String emptyMessage(boolean unavailable) {
    if (selected.equals("fav")) return "Nenhum favorito nesta seção. Abra um título para adicioná-lo aos favoritos.";
    if (selected.equals("resume")) return "Nenhum conteúdo em andamento nesta seção.";
    if (anime) return "Nenhum anime encontrado para este filtro.";
    return super.emptyMessage(unavailable);
  }

  @Override
  void show() {
    // Kids and anime screens take the illustrated layout and stop here.
    if (kids || anime) { showIllustrated(); return; }
    boolean featured=kids||anime;
    activity.page(kind,true);
    // Registers suspend and resume as the activity's leave and return hooks.
    activity.leaveScreen=this::suspend;
    activity.resumeScreen=this::resume;
    activity.body.setPadding(ui.px(featured?24:33),ui.px(featured?12:20),ui.px(featured?24:33),ui.px(20));
    if(featured){
      ImageView scene=new ImageView(activity);
      scene.setScaleType(ImageView.ScaleType.CENTER_CROP);
      scene.setAlpha(0.94f);
      scene.setImageResource(kids?R.drawable.fusion_kids_scene:R.drawable.fusion_anime_scene);
      activity.root.addView(scene,Math.max(1,activity.root.getChildCount()-1),new FrameLayout.LayoutParams(-1,-1));
    }

    LinearLayout top=activity.row();
    if(featured) top.addView(new Space(activity),new LinearLayout.LayoutParams(ui.px(anime?210:120),1));
    top.addView(new UltraUI.Brand(activity),new LinearLayout.LayoutParams(ui.px(196),ui.px(68)));
    View sep=new View(activity);
    sep.setBackgroundColor(0xFF69454A);
    LinearLayout.LayoutParams sepLp=new LinearLayout.LayoutParams(ui.px(1),ui.px(45));
    sepLp.setMargins(ui.px(24),0,ui.px(24),0);
    top.addView(sep,sepLp);

    TextView title=ui.text(kind.equals("movie")?"FILMES":"SÉRIES",33,UltraUI.WHITE);
    title.setTypeface(null,Typeface.BOLD);
    top.addView(title,new LinearLayout.LayoutParams(0,-1,1));
    if(kids){
      ImageView plane=new ImageView(activity);
      plane.setImageResource(R.drawable.fusion_kids_plane);
      plane.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      plane.setAdjustViewBounds(true);
      LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ui.px(500),ui.px(122));
      lp.leftMargin=ui.px(6); lp.rightMargin=ui.px(8);
      top.addView(plane,lp);
    }

    for(String action:new String[]{"Início","Voltar"}){
      // Início is given the "home" icon and calls activity.home(false); Voltar is given the "back"
      // icon and calls onBackPressed.
      Button b=ui.button(action,action.equals("Início")?"home":"back",action.equals("Início")?()->activity.home(false):activity::onBackPressed);
      LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ui.px(119),ui.px(46));
      lp.leftMargin=ui.px(10);
      top.addView(b,lp);
    }
    activity.body.addView(top,new LinearLayout.LayoutParams(-1,ui.px(kids?130:(featured?96:80))));

    // The placeholder is chosen by kids first, then anime, then by whether kind is "movie".
    query=activity.field(kids?"Buscar conteúdo infantil...":anime?"Buscar animes...":kind.equals("movie")?"Buscar filmes, atores, diretores...":"Buscar séries, atores...",false);
    query.setTag("catalog-search");
    query.setTextSize(0,ui.px(18));
    query.setPadding(ui.px(24),0,ui.px(24),0);
    query.setCompoundDrawables(new TvStyle.Icon("search",ui.px(25)),null,null,null);
    query.setCompoundDrawablePadding(ui.px(24));
    query.setBackground(new TvStyle.Surface(false,ui.px(18),false));
    LinearLayout.LayoutParams queryLp=new LinearLayout.LayoutParams(-1,ui.px(58));
    queryLp.topMargin=ui.px(15);
    if(featured){ LinearLayout row=activity.row(); row.addView(new Space(activity),new LinearLayout.LayoutParams(ui.px(230),ui.px(58))); row.addView(query,queryLp); activity.body.addView(row,new LinearLayout.LayoutParams(-1,ui.px(73))); } else activity.body.addView(query,queryLp);

    // Zero height with weight 1 lets this row take the vertical space left below the search field.
    LinearLayout body=activity.row();
    LinearLayout.LayoutParams bodyLp=new LinearLayout.LayoutParams(-1,0,1); bodyLp.topMargin=ui.px(13);
    activity.body.addView(body,bodyLp);
    categories=new CategoryRail(activity);
    categories.setTag("catalog-categories");
    categories.setId(View.generateViewId());
    categories.setItemAnimator(null);
    categories.setPadding(0,ui.px(3),0,ui.px(3));
    if(featured){
      categories.setLayoutManager(new LinearLayoutManager(activity,RecyclerView.VERTICAL,false));
      body.addView(categories,new LinearLayout.LayoutParams(ui.px(230),-1));
    } else { body.setOrientation(LinearLayout.VERTICAL); body.addView(categories,new LinearLayout.LayoutParams(-1,ui.px(50))); }

    FrameLayout content=new FrameLayout(activity);
    LinearLayout.LayoutParams stageLp = featured
        ? new LinearLayout.LayoutParams(0,-1,1)
        : new LinearLayout.LayoutParams(-1,0,1);
    if(!featured) stageLp.topMargin=ui.px(10);
    body.addView(content,stageLp);
    grid=new RecyclerView(activity);
    grid.setTag("catalog-grid");
    grid.setId(View.generateViewId());
    // Seven columns is only the starting span; the layout listener below sets the final column
    // count.
    grid.setLayoutManager(new GridLayoutManager(activity,7));
    grid.setItemAnimator(null);
    grid.setPadding(ui.px(1),ui.px(2),ui.px(1),ui.px(2));
    content.addView(grid,new FrameLayout.LayoutParams(-1,-1));
    status=ui.text("Carregando catálogo...",18,UltraUI.MUTED);
    status.setGravity(Gravity.CENTER);
    // Added after the grid in the same FrameLayout, so the status text is drawn over it.
    content.addView(status,new FrameLayout.LayoutParams(-1,-1));

    count=ui.text("",12,UltraUI.MUTED);
    adapter=new Posters();
    grid.setAdapter(adapter);
    // Runs on each layout pass and uses the grid's inner size without padding. Example with px(10)
    // equal to 10: an inner width of 1400 over 7 columns gives cards 190 wide, and a height of 600
    // gives 290, so exactly two rows fit. The 10 subtracted matches the 5px margins each card has
    // on both sides.
    grid.addOnLayoutChangeListener((v,left,top2,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{
      int width=right-left-grid.getPaddingLeft()-grid.getPaddingRight(), height=bottom-top2-grid.getPaddingTop()-grid.getPaddingBottom();
      if(width>0&&height>0){
        int columns=kids?6:(anime?5:7);
        ((GridLayoutManager)grid.getLayoutManager()).setSpanCount(columns);
        adapter.size(width/columns-ui.px(10),height/2-ui.px(10));
      }
    });
    // Categories are built before the first filter, and the focus links send down from search to
    // the categories and right or left between categories and grid.
    showCategories();
    query.setNextFocusDownId(categories.getId());
    categories.setNextFocusRightId(grid.getId()); grid.setNextFocusLeftId(categories.getId());
    // Each call of this callback moves the grid back to the start before filtering again.
    activity.watch(query,()->{ resetPosition=true; filter(); });
    filter();
  }

  // ===== Illustrated catalog mode =====

  void place(View v,float x,float y,float width,float height){
    // Converts reference coordinates to fractions of the 1672x941 scene and passes the screen size
    // in pixels; for example x=836 becomes 0.5 of the width.
    activity.place(activity.root,v,x/1672f,y/941f,width/1672f,height/941f,activity.getResources().getDisplayMetrics().widthPixels,activity.getResources().getDisplayMetrics().heightPixels);
  }

  void showIllustrated(){
    activity.page(kind,true);
    activity.leaveScreen=this::suspend; activity.resumeScreen=this::resume;
    // Unlike show, the whole root is cleared, so the scene and every control are placed from
    // scratch.
    activity.root.removeAllViews();
    ImageView scene=new ImageView(activity);
    scene.setImageResource(kids?R.drawable.fusion_kids_scene:R.drawable.fusion_anime_scene);
    // FIT_XY stretches the scene to the root, which keeps the reference coordinates in line with
    // the picture at any aspect ratio.
    scene.setScaleType(ImageView.ScaleType.FIT_XY);
    scene.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    activity.root.addView(scene,new FrameLayout.LayoutParams(-1,-1));
    // The kids plane starts at y = -9, so it reaches slightly past the top edge.
    if(kids){ ImageView plane=new ImageView(activity); plane.setImageResource(R.drawable.fusion_kids_plane); plane.setScaleType(ImageView.ScaleType.FIT_CENTER); plane.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); place(plane,805,-9,426,224); }
    place(new UltraUI.Brand(activity),kids?172:344,61,kids?259:246,78);
    View separator=new View(activity); separator.setBackgroundColor(0xFFD7BDC3);
    place(separator,kids?461:611,72,1.5f,54);
    place(new IllustratedCatalogStyle.Title(activity,kids),kids?488:632,kids?54:46,kids?162:300,kids?80:108);
    Button home=ui.button("Início","home",()->activity.home(false)), back=ui.button("Voltar","back",activity::onBackPressed);
    home.setBackground(new IllustratedCatalogStyle.Surface(ui.px(28),false,0xFFFF687A));
    back.setBackground(new IllustratedCatalogStyle.Surface(ui.px(28),false,0xFFFF687A));
    home.setTag("catalog-home");
    back.setTag("catalog-back");
    place(home,1314,69,148,61); place(back,1477,69,148,61);
    query=activity.field(kids?"Buscar conteúdo infantil...":"Buscar animes...",false);
    query.setTag("catalog-search");
    query.setTextSize(0,ui.px(18));
    query.setPadding(ui.px(20),0,ui.px(20),0);
    query.setCompoundDrawables(new TvStyle.Icon("search",ui.px(25)),null,null,null);
    query.setCompoundDrawablePadding(ui.px(18)); query.setBackground(new IllustratedCatalogStyle.Surface(ui.px(29),false,0xFFA77C88));
    // Requests a search action key and no full-screen extract editor; the action is handled by the
    // listener further down.
    query.setImeOptions(EditorInfo.IME_ACTION_SEARCH|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    place(query,kids?334:375,198,kids?1291:1250,66);
    categories=new CategoryRail(activity);
    categories.setTag("catalog-categories");
    categories.setId(View.generateViewId());
    categories.setLayoutManager(new LinearLayoutManager(activity,RecyclerView.VERTICAL,false));
    categories.setPadding(ui.px(3),ui.px(3),ui.px(3),ui.px(3));
    categories.setClipToPadding(false);
    // Category rail in the left column, grid stage to its right; kids and anime use slightly
    // different widths and offsets.
    place(categories,28,338,kids?262:289,535);
    FrameLayout stage=new FrameLayout(activity); place(stage,kids?325:350,281,kids?1330:1292,598);
    grid=new RecyclerView(activity);
    grid.setTag("catalog-grid");
    grid.setId(View.generateViewId());
    // Six columns for kids and five for anime; the layout listener here only resizes cards and
    // keeps this span.
    grid.setLayoutManager(new GridLayoutManager(activity,kids?6:5));
    grid.setItemAnimator(null);
    grid.setPadding(ui.px(3),ui.px(3),ui.px(3),ui.px(3));
    stage.addView(grid,new FrameLayout.LayoutParams(-1,-1));
    status=ui.text("Carregando catálogo...",18,UltraUI.WHITE);
    status.setGravity(Gravity.CENTER);
    // A translucent dark background keeps the loading text readable over the posters.
    status.setBackgroundColor(0x991C1016);
    stage.addView(status,new FrameLayout.LayoutParams(-1,-1));
    count=ui.text("",12,UltraUI.MUTED);
    adapter=new Posters();
    grid.setAdapter(adapter);
    grid.addOnLayoutChangeListener((v,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{
      int width=right-left-grid.getPaddingLeft()-grid.getPaddingRight(), height=bottom-top-grid.getPaddingTop()-grid.getPaddingBottom();
      if(width>0&&height>0) adapter.size(width/(kids?6:5)-ui.px(10),height/2-ui.px(10));
    });
    showCategories();
    // Focus links tie search to the grid below and to Início above, and the two header buttons to
    // each other and back down to search.
    query.setNextFocusDownId(grid.getId()); query.setNextFocusUpId(home.getId());
    home.setNextFocusDownId(query.getId()); back.setNextFocusDownId(query.getId()); home.setNextFocusRightId(back.getId());
    back.setNextFocusLeftId(home.getId()); categories.setNextFocusRightId(grid.getId());
    activity.watch(query,()->{ resetPosition=true; filter(); });
    // On the search action the keyboard is hidden and focus moves to the first visible poster, if
    // there is one; returning true consumes the action, while other actions return false for
    // default handling.
    query.setOnEditorActionListener((v,actionId,event)->{
      if(actionId!=EditorInfo.IME_ACTION_SEARCH) return false;
      InputMethodManager input=(InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
      input.hideSoftInputFromWindow(query.getWindowToken(),0);
      if(grid.getChildCount()>0) grid.getChildAt(0).requestFocus();
      return true;
    });
    filter();
  }

  /**
   * Genre chips have no source list of their own: they select from "all", and acceptsFilter then
   * keeps only items the index matches to that genre. Any other category is used as is and accepts
   * every item.
   */
  @Override String selectionSource(String category) { return category.startsWith("fusion-genre:")?"all":category; }
  @Override boolean acceptsFilter(Repository.Item item,String category) { return !category.startsWith("fusion-genre:")||repo.index(kind).genre(category,item); }

  @Override
  void showCategories(){
    List<Repository.Category> built=new ArrayList<>();
    // The three fixed chips all, fav and resume always lead the list in both modes; the chip
    // badges rely on these being positions 0 to 2.
    built.add(new Repository.Category("all","Todos")); built.add(new Repository.Category("fav","Favoritos"));
    built.add(new Repository.Category("resume","Continuar assistindo"));
    if(kids||anime)
    {
      // On the first build the fixed chips are shown at once, so the rail is not empty while the
      // worker runs.
      if(categories.getAdapter()==null) replaceChips(built);
      int ticket=++categoryBuild;
      // The hidden ids are copied on the calling thread, so the worker reads its own set.
      Set<String> hidden=new HashSet<>(repo.prefs.getStringSet("hidden_"+kind,Collections.<String>emptySet()));
      repo.io.execute(()->{
        CatalogIndex index=repo.index(kind);
        List<Repository.Item> visible=new ArrayList<>(); Set<String> visibleCategoryIds=new HashSet<>();
        // Keeps items sharing no category with the hidden set and, for kids, only items passing
        // kidsItem; their category ids are collected for the provider check.
        for(Repository.Item item:index.select("all",anime)) if(Collections.disjoint(item.categoryIds,hidden)&&(!kids||kidsItem(item))){visible.add(item);visibleCategoryIds.addAll(item.categoryIds);}
        List<Repository.Category> value=new ArrayList<>(built);
        // Each genre is added at most once, the break ending the scan at its first matching
        // visible item; genre[0] becomes the id suffix and genre[1] the label, in the order
        // choices returns them.
        for(String[] genre:CatalogGenres.choices(kids)){ String id="fusion-genre:"+genre[0]; for(Repository.Item item:visible) if(index.genre(id,item)){value.add(new Repository.Category(id,genre[1]));break;} }
        // Provider categories are skipped when hidden; anime keeps only names passing Rules.anime,
        // and kids keep only categories with at least one visible item.
        for(Repository.Category provider:index.categories) if(!hidden.contains(provider.id)&&(!anime||Rules.anime(provider.name))&&(!kids||visibleCategoryIds.contains(provider.id))) value.add(provider);
        // Example: builds 3 and 4 overlap and build 3 finishes last; its ticket 3 no longer equals
        // 4, so its list is dropped. Results are also dropped once the screen is inactive.
        activity.main.post(()->{ if(active&&categoryBuild==ticket) replaceChips(value); });
      });
      return;
    }
    // The standard layout builds synchronously from repo.categories for this kind, leaving out ids
    // in the hidden set.
    for(Repository.Category category:repo.categories.getOrDefault(kind,Collections.<Repository.Category>emptyList()))
      if(!repo.prefs.getStringSet("hidden_"+kind,Collections.emptySet()).contains(category.id)) built.add(category);
    replaceChips(built);
  }

  /** Troca os chips só quando a lista mudou, preservando a rolagem e o foco. */
  void replaceChips(List<Repository.Category> value) {
    // Lists are compared by id and name at each index, so the same chips in a new order still
    // count as a change.
    Chips existing = (Chips) categories.getAdapter();
    if (existing != null && existing.items.size() == value.size()) {
      boolean identical = true;
      for (int i = 0; i < value.size(); i++) {
        if (!value.get(i).id.equals(existing.items.get(i).id) || !value.get(i).name.equals(existing.items.get(i).name)) {
          identical = false;
          break;
        }
      }
      if (identical) return;
    }
    // The focused chip's tag, its category id, is read before setAdapter replaces the views that
    // carry it.
    View focus = categories.findFocus();
    Object focusedTag = focus == null ? null : focus.getTag();
    // Saving and restoring the layout manager state keeps the rail's scroll offset across the
    // adapter swap.
    Parcelable state = categories.getLayoutManager().onSaveInstanceState();
    categories.setAdapter(new Chips(value));
    if (state != null) categories.getLayoutManager().onRestoreInstanceState(state);
    if (focusedTag != null) {
      int index = 0;
      // If the focused id is gone from the new list, focus falls back to position 0.
      for (int i = 0; i < value.size(); i++) if (value.get(i).id.equals(focusedTag)) {
        index = i;
        break;
      }
      final int finalIndex = index;
      // Posted so the new adapter has laid out its views before focus is requested.
      categories.post(() -> ((CategoryRail) categories).focusPosition(finalIndex));
    }
  }

  void select(Repository.Category category){
    // Sets the selection, asks for the grid to reset to the start, marks the chip, shows a loading
    // message naming the category, then filters.
    Runnable load=()->{selected=category.id; resetPosition=true; RecyclerView.Adapter<?> raw=categories.getAdapter(); if(raw instanceof MainActivity.CategoryAdapter) ((MainActivity.CategoryAdapter)raw).select(category.id); status.setText("Carregando "+category.name+"..."); status.setVisibility(View.VISIBLE); filter();};
    // Categories whose names pass Rules.adult are handed to activity.pin instead of being loaded
    // directly.
    if(Rules.adult(category.name)) activity.pin(load); else load.run();
  }

  void focusSelected(){
    RecyclerView.Adapter<?> raw=categories.getAdapter();
    if(!(raw instanceof MainActivity.CategoryAdapter)) return;
    MainActivity.CategoryAdapter adapter=(MainActivity.CategoryAdapter)raw;
    if(adapter.items.isEmpty()) return;
    // Falls back to the first chip when the selected id is not in the list.
    int index=0; for(int i=0;i<adapter.items.size();i++) if(adapter.items.get(i).id.equals(selected)){index=i;break;}
    ((CategoryRail)categories).focusPosition(index);
  }

  // ===== Category chips =====

  final class Chips extends MainActivity.CategoryAdapter{
    Chips(List<Repository.Category> value){
      // The parent adapter is an inner class of MainActivity, so it is created through the
      // activity instance; clicks go to select, and the current selection is copied for the first
      // highlight.
      VodScreen.this.activity.super(value,VodScreen.this::select);
      selected=VodScreen.this.selected;
    }
    @Override
    public void onAttachedToRecyclerView(RecyclerView recycler) {
      host=recycler;
    }
    @NonNull @Override
    public MainActivity.CategoryHolder onCreateViewHolder(@NonNull android.view.ViewGroup parent,int type){
      // Created with an empty label and a no-op action; text, tag and click handler are set on
      // bind.
      Button button=ui.button("", null, ()->{});
      boolean featured=kids||anime;
      // Illustrated chips are full-width 45px rows with a 6px gap below; standard chips wrap their
      // text and fill the strip's height with a 14px gap to the right.
      RecyclerView.LayoutParams lp=new RecyclerView.LayoutParams(featured?-1:-2,featured?ui.px(45):-1);
      lp.rightMargin=featured?0:ui.px(14); lp.bottomMargin=featured?ui.px(6):0; button.setLayoutParams(lp);
      if(featured){
        button.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        button.setPadding(ui.px(16),0,ui.px(12),0);
        button.setSingleLine(false);
        button.setMaxLines(2);
        button.setTextSize(0,ui.px(16));
        button.setBackground(new IllustratedCatalogStyle.Surface(ui.px(26),false,0xFFAD80B0));
      }
      return new MainActivity.CategoryHolder(button);
    }
    @Override
    public void onBindViewHolder(@NonNull MainActivity.CategoryHolder holder,int position){
      Repository.Category category=items.get(position); boolean featured=kids||anime;
      holder.button.setText(category.name); holder.button.setTag(category.id); holder.button.setContentDescription(category.name); holder.button.setSelected(category.id.equals(selected));
      // Genre chips use their id suffix as the badge, so "fusion-genre:comedy" gives "comedy"; the
      // first three positions use their own ids, and every other chip uses "category".
      String badge=category.id.startsWith("fusion-genre:")?category.id.substring("fusion-genre:".length()):(position<3?category.id:"category");
      holder.button.setCompoundDrawables(featured?new IllustratedCatalogStyle.Icon(badge,ui.px(29)):new TvStyle.Icon(badge,ui.px(20)),null,featured&&category.id.equals(selected)?new IllustratedCatalogStyle.Icon("star",ui.px(25)):null,null);
      holder.button.setOnClickListener(v->click.accept(category));
      // Only key-down events are handled: right on the vertical rail or down on the strip jumps to
      // the first poster; up goes to search from any strip chip, but only from the top chip of the
      // rail.
      holder.button.setOnKeyListener((v,key,event)->{
        if(event.getAction()!=KeyEvent.ACTION_DOWN) return false;
        if((featured&&key==KeyEvent.KEYCODE_DPAD_RIGHT)||(!featured&&key==KeyEvent.KEYCODE_DPAD_DOWN)){ View first=grid.getChildAt(0); if(first!=null) first.requestFocus(); return true; }
        if(key==KeyEvent.KEYCODE_DPAD_UP&&(!featured||holder.getBindingAdapterPosition()==0)){query.requestFocus(); return true;}
        return false;
      });
    }
  }

  // ===== Poster cards =====

  final class Posters extends MainActivity.ItemAdapter {
    Posters() {
      // A poster click goes through activity.protect before activity.detail opens the item.
      VodScreen.this.activity.super(false,item->VodScreen.this.activity.protect(item,()->VodScreen.this.activity.detail(item)));
    }

    @Override
    void bindSize(@NonNull MainActivity.ItemHolder holder, boolean episode) {
      // Only the height is set here; the width comes from the grid's span, and the episode flag is
      // not used.
      holder.itemView.getLayoutParams().height = cardHeight;
    }

    @NonNull
    @Override
    public MainActivity.ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      FrameLayout root=new FrameLayout(activity);
      RecyclerView.LayoutParams lp=new RecyclerView.LayoutParams(-1,cardHeight);
      // These 5px margins on each side are the 10px that the layout listeners subtract from each
      // card size.
      lp.setMargins(ui.px(5),ui.px(5),ui.px(5),ui.px(5));
      root.setLayoutParams(lp);
      TvStyle.focus(root,false,ui.px(9));
      root.setClipToOutline(true);
      root.setForeground(!kids&&!anime?new TvStyle.Surface(false,ui.px(9),true):new IllustratedCatalogStyle.Surface(ui.px(13),true,IllustratedCatalogStyle.PINK));
      // On focus the card is lifted and scaled by 1.2 percent over 110 ms, and put back when focus
      // leaves.
      root.setOnFocusChangeListener((v,focused)->{ v.setElevation(focused?ui.px(2):0); v.animate().scaleX(focused?1.012f:1).scaleY(focused?1.012f:1).setDuration(110).start(); });
      ImageView image=new ImageView(activity);
      image.setScaleType(ImageView.ScaleType.FIT_CENTER);
      image.setBackgroundColor(0xFF080708);
      root.addView(image,new FrameLayout.LayoutParams(-1,-1));
      // The gradient starts 75px down and darkens toward the bottom, where the white title, year
      // and rating sit.
      View shade=new View(activity);
      shade.setBackground(new android.graphics.drawable.GradientDrawable(
          android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
          new int[]{0x00000000,0x45080808,0xF5080808,0xFF080808}));
      FrameLayout.LayoutParams shadeLp=new FrameLayout.LayoutParams(-1,-1);
      shadeLp.topMargin=ui.px(75);
      root.addView(shade,shadeLp);
      LinearLayout text=activity.column();
      text.setPadding(ui.px(10),0,ui.px(8),ui.px(9));
      FrameLayout.LayoutParams textLp=new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM);
      root.addView(text,textLp);
      // The title is held at exactly two lines and bottom-aligned, so the year and rating rows
      // line up across cards.
      TextView title=ui.text("",15,UltraUI.WHITE); title.setMaxLines(2); title.setMinLines(2); title.setGravity(Gravity.BOTTOM);
      text.addView(title,new LinearLayout.LayoutParams(-1,ui.px(37)));
      TextView year=ui.text("",14,UltraUI.WHITE);
      text.addView(year,new LinearLayout.LayoutParams(-1,ui.px(20)));
      TextView details=ui.text("",13,kids||anime?IllustratedCatalogStyle.GOLD:UltraUI.GREEN);
      text.addView(details,new LinearLayout.LayoutParams(-1,ui.px(20)));
      return new Poster(root,image,title,details,year);
    }

    @Override
    public void onBindViewHolder(@NonNull MainActivity.ItemHolder raw, int position) {
      Poster holder=(Poster)raw; MainActivity.PosterRow row=getItem(position); Repository.Item item=row.item;
      bindSize(holder,false);
      // The year comes from "year", then "releaseDate", then "releasedate", skipping empty ones. If
      // none holds one, the item name is searched.
      String clean="", value=HomeScreen.first(item.json,"year","releaseDate","releasedate");
      // Example: "2019-05-01" gives 2019. If no field holds a year, a name like "Movie (2012)"
      // gives 2012; the title becomes "Movie" and the year "(2012)". A year taken from the fields
      // leaves a name without parentheses unchanged.
      java.util.regex.Matcher year=YEAR.matcher(value);
      if(year.find()) clean=year.group(1);
      if(clean.isEmpty()){ year=YEAR.matcher(item.name); if(year.find()) clean=year.group(1); }
      holder.name.setText(clean.isEmpty()?item.name:item.name.replace("("+clean+")","").trim());
      holder.year.setText(clean.isEmpty()?"":"("+clean+")");
      String score=item.json.optString("rating","");
      // An empty rating or the literal text "null" leaves the line blank; otherwise it shows as,
      // for example, "★ 7.5".
      holder.meta.setText(score.isEmpty()||score.equals("null")?"":"★ "+score);
      // A row position above 0 adds an in-progress note to the spoken description.
      holder.itemView.setContentDescription(item.name+(row.position>0?" · Em andamento":""));
      holder.itemView.setTag(item.id);
      // Illustrated cards alternate the red and pink surface by even and odd position.
      if(kids||anime) holder.itemView.setForeground(new IllustratedCatalogStyle.Surface(ui.px(13),true,position%2==0?IllustratedCatalogStyle.RED:IllustratedCatalogStyle.PINK));
      holder.itemView.setOnClickListener(v->click.accept(item));
      holder.itemView.setOnLongClickListener(v->{
        // The only choice shown reflects the current favorite state; picking it toggles the
        // favorite and filters again, so the favorites list updates. Returning true stops the long
        // press from also counting as a click.
        UltraDialog.choices(activity,item.name,new String[]{repo.db.favorite(session,item)?"Remover dos favoritos":"Adicionar aos favoritos"},"heart",0,choice->{
          repo.db.toggleFavorite(session,item); filter();
        });
        return true;
      });
      holder.itemView.setOnKeyListener((v,key,event)->{
        if(event.getAction()!=KeyEvent.ACTION_DOWN) return false;
        // index >= 0 skips holders with no adapter position. Example with 5 columns: index 10 is
        // in the first column, since 10 % 5 is 0, so left goes to the selected chip; indexes 0 to
        // 4 are the first row, where up leaves the grid.
        int index=holder.getBindingAdapterPosition(), columns=((GridLayoutManager)grid.getLayoutManager()).getSpanCount();
        if((kids||anime)&&key==KeyEvent.KEYCODE_DPAD_LEFT&&index>=0&&(index%columns)==0){ focusSelected(); return true; }
        if(key==KeyEvent.KEYCODE_DPAD_UP&&index>=0&&index<columns){ if(kids||anime) query.requestFocus(); else focusSelected(); return true; }
        return false;
      });
      // The requested size is kept at least 1x1 even when cardWidth or cardHeight is 0 or less;
      // the launcher picture stands in while loading and on errors.
      Glide.with(activity).load(item.image).override(Math.max(1,cardWidth),Math.max(1,cardHeight))
          .fitCenter().placeholder(R.drawable.cine_launcher).error(R.drawable.cine_launcher).into(holder.image);
    }
  }

  /**
   * Adds the year view to the base holder; the text view passed as rating becomes the holder's
   * meta line used for the score.
   */
  static final class Poster extends MainActivity.ItemHolder {
    final TextView year;
    Poster(View root, ImageView image, TextView name, TextView rating, TextView year) {
      super(root,image,name,rating);
      this.year=year;
    }
  }

  /** Ano de quatro dígitos (19xx/20xx), com ou sem parênteses. */
  static final java.util.regex.Pattern YEAR=java.util.regex.Pattern.compile("(?:\\(|\\b)((?:19|20)\\d{2})(?:\\)|\\b)");
}
