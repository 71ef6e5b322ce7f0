/*
 * Builds a full-screen overlay over the live player that shows the channel category, video
 * quality, clock, connection state, the current EPG program with its progress, a buffering panel,
 * and volume and settings buttons. The constructor builds the views, registers a Player.Listener
 * whose callbacks lead to update() or stateChanged(), and ends by calling stateChanged() and
 * show(). show() makes the overlay visible and reposts hideLater on activity.main for six seconds
 * later. Dialogs opened from the buttons are tracked in menu through manage(). dispose() cancels
 * the pending runnables, detaches the listener, closes the menu and removes the overlay; after it,
 * the refresh and show/hide methods return early.
 */
package com.talvilor.maxplayultra;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

// Player ao vivo sem sobreposição permanente: toque sobre o vídeo, D-pad ou OK exibe os controles.
final class LiveControls {
    final MainActivity activity; final ExoPlayer player; final TvStyle ui;
    final FrameLayout overlay; final TextView category, quality, clock, connection, name, program, time, lowerQuality, bufferText;
    final ProgressBar buffer, programProgress;
    final LinearLayout buffering; final Button volume, settings; final Player.Listener listener;
    /**
     * visible is set only by show() and hide(). disposed is set only by dispose(). menu holds the
     * dialog most recently passed to manage() and is cleared when that same dialog closes.
     */
    boolean visible, disposed; UltraDialog menu;
    /**
     * Posted by show() to run 6000 ms later, it does nothing while a dialog is managed or the
     * player is not ready (buffering, error, reconnecting). In those cases the overlay stays up
     * until the next show() posts it again.
     */
    final Runnable hideLater = () -> { if (!disposed && menu == null && playerReady()) hide(); };
    /**
     * Kept in a field so that removeCallbacks in stateChanged() and dispose() gets the same
     * Runnable instance that was posted.
     */
    final Runnable bufferDone = this::hideBuffer;
    LiveControls(MainActivity activity) {
        this.activity = activity; ui = new TvStyle(activity); player = activity.player;
        // Turns off PlayerView's own controller and buffering spinner so this overlay is the only
        // player UI.
        activity.playerView.setUseController(false); activity.playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        // A tap on the overlay while it is visible calls show() again, which also restarts the
        // six-second hide timer.
        overlay = new FrameLayout(activity); overlay.setTag("live-controls"); overlay.setOnClickListener(v -> show());
        activity.root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        // Screen size in pixels, passed along with the fractional arguments to every
        // activity.place call below.
        int W = activity.getResources().getDisplayMetrics().widthPixels, H = activity.getResources().getDisplayMetrics().heightPixels;
        // Categoria ao vivo.
        category = ui.text("TV AO VIVO | " + activity.repo.categoryName(activity.playing), 17, UltraUI.WHITE);
        category.setCompoundDrawables(new UltraIcon("live", ui.px(31), UltraUI.GREEN), null, null, null);
        category.setCompoundDrawablePadding(ui.px(14)); category.setPadding(ui.px(18), 0, ui.px(18), 0);
        category.setBackground(new TvStyle.Surface(false, ui.px(15), false));
        activity.place(overlay, category, .028f, .040f, .400f, .070f, W, H);
        // Qualidade, hora e conexão.
        LinearLayout top = activity.row(); top.setPadding(ui.px(13), 0, ui.px(13), 0);
        top.setBackground(new TvStyle.Surface(false, ui.px(15), false));
        quality = badge(); top.addView(quality, new LinearLayout.LayoutParams(ui.px(56), ui.px(31)));
        clock = ui.text("", 18, UltraUI.WHITE); clock.setGravity(Gravity.CENTER);
        top.addView(clock, new LinearLayout.LayoutParams(ui.px(75), -1));
        connection = ui.text("", 15, UltraUI.WHITE); connection.setCompoundDrawables(new UltraIcon("signal", ui.px(22), UltraUI.GREEN), null, null, null);
        connection.setCompoundDrawablePadding(ui.px(9));
        // Width 0 with weight 1 lets the connection label fill whatever row width the fixed-size
        // quality badge and clock leave.
        top.addView(connection, new LinearLayout.LayoutParams(0, -1, 1));
        activity.place(overlay, top, .640f, .040f, .332f, .070f, W, H);
        // Informações inferiores.
        LinearLayout info = activity.column(); info.setTag("live-info-panel");
        info.setPadding(ui.px(23), ui.px(17), ui.px(23), ui.px(12));
        GradientDrawable glass = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ 0xED1C090D, 0xF00D0809 });
        glass.setCornerRadius(ui.px(24)); glass.setStroke(ui.px(1), 0xFFE50914); info.setBackground(glass);
        activity.place(overlay, info, .016f, .690f, .968f, .285f, W, H);
        LinearLayout contentRow = activity.row(); contentRow.setBaselineAligned(false);
        // Height 0 with weight 1 gives the content row whatever height of the panel the divider
        // and the 43-unit control row do not use.
        info.addView(contentRow, new LinearLayout.LayoutParams(-1, 0, 1));
        ImageView thumb = new ImageView(activity); thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        thumb.setPadding(ui.px(8), ui.px(8), ui.px(8), ui.px(8));
        thumb.setBackground(new TvStyle.Surface(false, ui.px(14), false));
        contentRow.addView(thumb, new LinearLayout.LayoutParams(ui.px(84), ui.px(84)));
        // Glide shows the launcher drawable while the channel image loads and keeps it if loading
        // fails.
        Glide.with(activity).load(activity.playing.image).fitCenter().placeholder(R.drawable.cine_launcher).error(R.drawable.cine_launcher).into(thumb);
        LinearLayout details = activity.column(); details.setGravity(Gravity.CENTER_VERTICAL);
        details.setPadding(ui.px(22), 0, ui.px(15), 0);
        // The weights 30, 48 and 22 add up to 100, so once the fixed thumbnail and divider widths
        // are taken, details gets 30%, programInfo 48% and qualityColumn 22% of the remaining
        // width.
        contentRow.addView(details, new LinearLayout.LayoutParams(0, -1, 30));
        name = ui.text(activity.playing.name, 23, UltraUI.WHITE); name.setMaxLines(2); name.setTypeface(null, Typeface.BOLD);
        details.addView(name, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView epgTag = ui.text("● AO VIVO  |  EPG", 16, 0xFFFF7D80);
        details.addView(epgTag, new LinearLayout.LayoutParams(-1, ui.px(35)));
        View vertical = new View(activity); vertical.setBackgroundColor(0xFF644047);
        contentRow.addView(vertical, new LinearLayout.LayoutParams(ui.px(1), ui.px(86)));
        LinearLayout programInfo = activity.column(); programInfo.setGravity(Gravity.CENTER_VERTICAL);
        programInfo.setPadding(ui.px(25), 0, ui.px(18), 0);
        contentRow.addView(programInfo, new LinearLayout.LayoutParams(0, -1, 48));
        // Uses the same text LiveProgram.title() returns when there is no current listing, so the
        // panel reads the same before the first render().
        program = ui.text("Programação indisponível", 22, UltraUI.WHITE); program.setMaxLines(2); program.setTypeface(null, Typeface.BOLD);
        programInfo.addView(program, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout progressRow = activity.row();
        time = ui.text("", 15, UltraUI.MUTED); progressRow.addView(time, new LinearLayout.LayoutParams(ui.px(111), ui.px(30)));
        programProgress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 matches the 0–1000 range of LiveProgram.progress(), which gives the
        // bar per-mille steps.
        programProgress.setMax(1000); programProgress.setProgressTintList(ColorStateList.valueOf(UltraUI.GREEN));
        programProgress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF3A3032));
        progressRow.addView(programProgress, new LinearLayout.LayoutParams(0, ui.px(5), 1));
        programInfo.addView(progressRow, new LinearLayout.LayoutParams(-1, ui.px(35)));
        LinearLayout qualityColumn = activity.column(); qualityColumn.setGravity(Gravity.CENTER);
        lowerQuality = badge(); qualityColumn.addView(lowerQuality, new LinearLayout.LayoutParams(ui.px(59), ui.px(35)));
        TextView eventType = ui.text("Transmissão ao vivo", 13, UltraUI.MUTED); eventType.setGravity(Gravity.CENTER);
        qualityColumn.addView(eventType, new LinearLayout.LayoutParams(-1, ui.px(35)));
        contentRow.addView(qualityColumn, new LinearLayout.LayoutParams(0, -1, 22));
        View horizontal = new View(activity); horizontal.setBackgroundColor(0xFF3C3235);
        LinearLayout.LayoutParams horizontalParams = new LinearLayout.LayoutParams(-1, ui.px(1));
        horizontalParams.setMargins(0, ui.px(12), 0, ui.px(8)); info.addView(horizontal, horizontalParams);
        LinearLayout controlRow = activity.row(); info.addView(controlRow, new LinearLayout.LayoutParams(-1, ui.px(43)));
        buffering = activity.column(); bufferText = ui.text("Carregando canal...", 16, UltraUI.WHITE);
        buffering.addView(bufferText, new LinearLayout.LayoutParams(-1, ui.px(29)));
        // stateChanged() makes this bar indeterminate while loading and sets it to 100 once the
        // player is cleanly ready.
        buffer = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); buffer.setMax(100);
        buffer.setIndeterminateTintList(ColorStateList.valueOf(UltraUI.GREEN)); buffer.setProgressTintList(ColorStateList.valueOf(UltraUI.GREEN));
        buffering.addView(buffer, new LinearLayout.LayoutParams(-1, ui.px(5)));
        LinearLayout.LayoutParams bufferParams = new LinearLayout.LayoutParams(0, -1, 1); bufferParams.rightMargin = ui.px(38);
        controlRow.addView(buffering, bufferParams);
        volume = icon(controlRow, "Volume", "audio", this::volume);
        settings = icon(controlRow, "Configurações", "settings", this::options);
        UltraUI.linkRow(volume, settings);
        // Playing, video-size and track changes only refresh the labels through update().
        // Playback-state changes and errors go through stateChanged(), which also resets the
        // buffering panel and shows the overlay.
        listener = new Player.Listener() { public void onIsPlayingChanged(boolean playing) { update(); }
            public void onPlaybackStateChanged(int s) { stateChanged(); }
            public void onPlayerError(PlaybackException e) { stateChanged(); }
            public void onVideoSizeChanged(VideoSize s) { update(); }
            public void onTracksChanged(Tracks t) { update(); } };
        // Once hide() sets the overlay to GONE, taps reach the player view, so it needs its own
        // show() handler.
        player.addListener(listener); activity.playerView.setOnClickListener(v -> show());
        // Syncs the panel with whatever state the player is already in, then shows the overlay and
        // starts the hide timer.
        stateChanged(); show();
    }
    /**
     * Runs 1100 ms after a clean ready state and checks readiness again, since the state may have
     * changed in the meantime. INVISIBLE keeps the panel's space, so the buttons in the row do not
     * move.
     */
    void hideBuffer() { if (!disposed && playerReady()) buffering.setVisibility(View.INVISIBLE); }
    /**
     * The "—" placeholder is the same text that LiveProgram.quality() returns for an unknown
     * height.
     */
    TextView badge() { TextView v = ui.text("—", 18, UltraUI.GREEN); v.setTypeface(null, Typeface.BOLD);
        v.setGravity(Gravity.CENTER); v.setBackground(UltraUI.box(0xDA14090B, UltraUI.GREEN, ui.px(8))); return v; }
    /**
     * The button has no visible text. The label goes into the content description, and each click
     * calls show() before the action, so opening a dialog also restarts the timer.
     */
    Button icon(LinearLayout row, String text, String icon, Runnable action) { Button b = ui.button("", null, () -> { show(); action.run(); });
        b.setContentDescription(text); b.setTag("live-control-" + icon); b.setPadding(ui.px(12),0,ui.px(12),0);
        b.setCompoundDrawables(new UltraIcon(icon, ui.px(23), UltraUI.WHITE), null, null, null); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ui.px(48), -1); p.leftMargin = ui.px(12); row.addView(b, p); return b; }
    /**
     * Returns false when the activity has no liveReconnect.
     */
    boolean reconnecting() { return activity.liveReconnect != null && activity.liveReconnect.isReconnecting(); }
    /**
     * Counts as ready only when the player is not reconnecting, is in STATE_READY and has no
     * error. Both auto-hide steps depend on this.
     */
    boolean playerReady() { return !reconnecting() && player.getPlaybackState() == Player.STATE_READY && player.getPlayerError() == null; }
    void update() {
        if (disposed) return;
        // With no video format, the height is 0 and the badges show "—".
        Format video = player.getVideoFormat(); String q = LiveProgram.quality(video == null ? 0 : video.height);
        quality.setText(q); lowerQuality.setText(q);
        clock.setText(LiveProgram.clock(System.currentTimeMillis()/1000L));
        int state = player.getPlaybackState();
        // The connection label uses this priority: reconnecting, then error, buffering, ready
        // (playing or paused), ended, and finally waiting (idle). For example, an error during
        // STATE_BUFFERING shows "Falha de conexão".
        connection.setText(reconnecting() ? "Reconectando..." : (player.getPlayerError() != null ? "Falha de conexão" : state == Player.STATE_BUFFERING ? "Carregando..." : state == Player.STATE_READY ? (player.isPlaying() ? "Reproduzindo" : "Pausado") : state == Player.STATE_ENDED ? "Encerrado" : "Aguardando"));
        // Builds a new LiveProgram from activity.liveEpg at the current epoch second. The program
        // text and progress change only when update() runs after a player event or stateChanged(),
        // not on a timer.
        render(new LiveProgram(activity.liveEpg, System.currentTimeMillis()/1000L));
    }
    void render(LiveProgram epg) {
        if (disposed) return;
        // With no current listing, the bar is hidden but keeps its space, and progress() gives 0.
        program.setText(epg.title()); time.setText(epg.time()); programProgress.setVisibility(epg.available()?View.VISIBLE:View.INVISIBLE); programProgress.setProgress(epg.progress());
        clock.setText(LiveProgram.clock(System.currentTimeMillis()/1000L));
    }
    void stateChanged() {
        // Cancels any pending bufferDone first, so a ready, buffering, ready sequence cannot hide
        // the panel early. Every state change makes the panel visible again.
        if (disposed) return; activity.main.removeCallbacks(bufferDone); buffering.setVisibility(View.VISIBLE);
        int state = player.getPlaybackState(); PlaybackException error = player.getPlayerError(); boolean reconnect = reconnecting();
        boolean loading = reconnect || state == Player.STATE_BUFFERING; buffer.setIndeterminate(loading);
        // The bar shows only when the player is reconnecting or has no error, and is also loading
        // or ready. An error while idle, or STATE_ENDED, hides it.
        buffer.setVisibility((reconnect || error == null) && (loading || state == Player.STATE_READY) ? View.VISIBLE : View.INVISIBLE);
        bufferText.setText(reconnect ? "Reconectando canal automaticamente..." : (error != null ? "Falha na reprodução. Abra Configurações para tentar novamente." : (loading ? "Carregando canal..." : state == Player.STATE_READY ? "Canal carregado 100%" : state == Player.STATE_ENDED ? "Transmissão encerrada" : "Aguardando transmissão...")));
        // Only a clean ready state fills the bar and schedules the panel to hide 1100 ms later.
        if (state == Player.STATE_READY && error == null && !reconnect) { buffer.setProgress(100); activity.main.postDelayed(bufferDone, 1100L); }
        update(); show();
    }
    /**
     * Focus moves to the volume button only when the overlay does not already hold it, so D-pad
     * position survives repeated show() calls. Removing the callback before posting leaves a
     * single pending hide.
     */
    void show() { if (disposed) return; visible = true; overlay.setVisibility(View.VISIBLE); if (!overlay.hasFocus()) volume.requestFocus(); activity.main.removeCallbacks(hideLater); activity.main.postDelayed(hideLater, 6000L); }
    /**
     * Gives focus back to the player view, because the overlay's buttons are now GONE.
     */
    void hide() { if (disposed) return; visible = false; overlay.setVisibility(View.GONE); activity.playerView.requestFocus(); activity.main.removeCallbacks(hideLater); }
    /**
     * Dismisses an open dialog first, then hides a visible overlay. It returns false when it did
     * neither, so the caller handles Back.
     */
    boolean back() { if (menu != null && menu.dialog.isShowing()) { menu.dialog.dismiss(); return true; } if (visible) { hide(); return true; } return false; }
    /**
     * Acts only on ACTION_DOWN of OK, Enter or an arrow key. It returns true only when the overlay
     * was hidden, so the first press just reveals the controls, while presses on a visible overlay
     * return false and go on to focus navigation.
     */
    boolean key(KeyEvent event) { if (event.getAction() != KeyEvent.ACTION_DOWN) return false; int key=event.getKeyCode(); if (key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT||key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN) { boolean wasHidden=!visible; show(); return wasHidden; } return false; }
    /**
     * afterClose clears menu only if it still points at this dialog, so closing an older dialog
     * cannot clear a newer one. Closing shows the overlay again, which restarts the timer.
     */
    void manage(UltraDialog dialog) { menu=dialog; dialog.afterClose=()->{ if (menu==dialog) { menu=null; if (!disposed) show(); } }; }
    /**
     * Choices 0, 1 and 2 open the audio, text and video track pickers; 3 opens the EPG; 4 retries
     * through liveReconnect or, without one, prepares and plays the player again.
     */
    void options() { manage(UltraDialog.choices(activity, "Configurações do canal", new String[]{"Áudio", "Legendas", "Qualidade do vídeo", "Guia de programação (EPG)", "Tentar novamente"}, "settings", 0, choice -> {
        if (choice < 3) tracks(activity, choice == 0 ? C.TRACK_TYPE_AUDIO : choice == 1 ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_VIDEO, this::manage);
        else if (choice == 3) activity.showEpg(activity.playing, true);
        else if (activity.liveReconnect != null) activity.liveReconnect.retryNow();
        else { player.prepare(); player.play(); }
    })); }
    /**
     * The slider runs from 0 to the STREAM_MUSIC maximum and starts at the current level. Only
     * changes made by the user set the volume, with flags 0 so no system volume UI appears, and
     * the label reads "Volume: p / max".
     */
    void volume() { AudioManager audio=(AudioManager)activity.getSystemService(Context.AUDIO_SERVICE); UltraDialog dialog=new UltraDialog(activity,"Volume"); TextView value=ui.text("",18,UltraUI.WHITE); dialog.box.addView(value,new LinearLayout.LayoutParams(-1,ui.px(38))); SeekBar bar=new SeekBar(activity); bar.setTag("live-volume-slider");bar.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)); bar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC)); value.setText("Volume: "+bar.getProgress()+" / "+bar.getMax()); bar.setProgressTintList(ColorStateList.valueOf(UltraUI.GREEN)); bar.setThumbTintList(ColorStateList.valueOf(UltraUI.GOLD)); bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ public void onProgressChanged(SeekBar s,int p,boolean user){ if(user){ audio.setStreamVolume(AudioManager.STREAM_MUSIC,p,0); value.setText("Volume: "+p+" / "+s.getMax()); } } public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){} }); dialog.box.addView(bar,new LinearLayout.LayoutParams(-1,ui.px(54))); dialog.action("Fechar",dialog.dialog::dismiss); dialog.show(bar); manage(dialog); }
    /**
     * Builds matching name and action lists. Index 0 clears overrides and enables the type; for
     * text, index 1 disables it. Each supported track of the type adds one option. Video labels
     * use height and rounded kbps, e.g. 720 and 2499600 give "720p · 2500 kbps". Other labels join
     * the track label, the language name in pt-BR and the audio channel count, and an empty label
     * becomes the title plus a number. The preselected index is the last selected track unless
     * text is disabled. With no tracks, an info dialog opens instead.
     */
    static void tracks(MainActivity activity, int type, Consumer<UltraDialog> manage) { ExoPlayer p=activity.player; if(p==null) return; String title=type==C.TRACK_TYPE_AUDIO?"Áudio":type==C.TRACK_TYPE_TEXT?"Legendas":"Qualidade do vídeo"; List<String>names=new ArrayList<>(); List<Runnable>actions=new ArrayList<>(); names.add("Automático"); actions.add(()->p.setTrackSelectionParameters(p.getTrackSelectionParameters().buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type,false).build())); boolean disabled=p.getTrackSelectionParameters().disabledTrackTypes.contains(type); int current=0,count=0; if(type==C.TRACK_TYPE_TEXT){names.add("Desativadas");actions.add(()->p.setTrackSelectionParameters(p.getTrackSelectionParameters().buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type,true).build()));if(disabled)current=1;}for(Tracks.Group g:p.getCurrentTracks().getGroups())if(g.getType()==type)for(int i=0;i<g.length;i++)if(g.isTrackSupported(i)){Format f=g.getTrackFormat(i);String label;if(type==C.TRACK_TYPE_VIDEO)label=(f.height>0?f.height+"p":"Vídeo")+(f.bitrate>0?" · "+Math.round(f.bitrate/1000f)+" kbps":"");else{String t=f.label,lang=f.language==null?"":new Locale(f.language).getDisplayLanguage(new Locale("pt","BR"));String extra=type==C.TRACK_TYPE_AUDIO&&f.channelCount>0?f.channelCount+" canais":"";label=VodControls.join(t,lang,extra);}names.add(label.isEmpty()?title+" "+(count+1):label); final int track=i; actions.add(()->p.setTrackSelectionParameters(p.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(type,false).setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(),track)).build())); if(!disabled&&g.isTrackSelected(i))current=names.size()-1; count++; } if(count==0){manage.accept(UltraDialog.info(activity,title,"Nenhuma faixa disponível neste canal."));return;} String[]labels=names.toArray(new String[0]);String keyword=type==C.TRACK_TYPE_AUDIO?"audio":type==C.TRACK_TYPE_TEXT?"subtitles":"quality";manage.accept(UltraDialog.choices(activity,title,labels,keyword,current,index->actions.get(index).run())); }
    /**
     * afterClose is cleared before dismissing, so closing the menu here does not call show() on a
     * disposed overlay.
     */
    void dispose() { disposed=true; activity.main.removeCallbacks(hideLater); activity.main.removeCallbacks(bufferDone); player.removeListener(listener); if(menu!=null){menu.afterClose=null;menu.dialog.dismiss();menu=null;} if(overlay.getParent()!=null)((ViewGroup)overlay.getParent()).removeView(overlay); }
}
