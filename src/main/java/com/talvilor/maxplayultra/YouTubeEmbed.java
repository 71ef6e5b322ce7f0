/*
 * Builds a page that plays one YouTube video through the IFrame Player API, and turns player error
 * codes into Portuguese text. The page records player events in playbackStatus and exposes
 * window.ytSnapshot and window.ytCommand, so the host can poll state and send play, pause and seek
 * commands.
 */
package com.talvilor.maxplayultra;

/** Keeps the embedded player origin, iframe markup, and error copy in one unit. */
final class YouTubeEmbed {
    static String origin(String packageName) {
        if (packageName == null || !packageName.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+"))
            throw new IllegalArgumentException("Invalid application identity");
        return "https://" + packageName;
    }

    /**
     * An id that is not exactly 11 letters, digits, '_' or '-' yields the fallback page before
     * origin runs. Only a bad package name paired with a valid id throws.
     */
    static String html(String id, String packageName) {
        if (id == null || !id.matches("[A-Za-z0-9_-]{11}"))
            return "<html><body style='background:#000;color:#fff'>Vídeo indisponível.</body></html>";
        String origin = origin(packageName);
        // ytSnapshot copies playbackStatus and, once the player is ready, adds time, duration,
        // state, mute, volume and loaded fraction. A getter that throws stops the filling, but the
        // partial copy is still returned. ytCommand does nothing before ready. Toggle pauses when
        // state is 1 and plays otherwise, and rewind clamps at 0 while forward adds 10 s.
        return "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<meta name='referrer' content='strict-origin-when-cross-origin'>"
                + "<style>html,body{margin:0;width:100%;height:100%;background:#000;overflow:hidden}"
                + "iframe{border:0;width:100%;height:100%}</style></head><body>"
                + "<iframe id='player' title='YouTube player' referrerpolicy='strict-origin-when-cross-origin' "
                + "src='https://www.youtube.com/embed/" + id + "?enablejsapi=1&origin=" + origin
                + "&autoplay=1&controls=1&rel=0&playsinline=1&fs=1' "
                + "allow='autoplay; encrypted-media; picture-in-picture; fullscreen' allowfullscreen></iframe>"
                + "<script>var player;var playbackStatus={ready:false,state:-1,error:0,autoplayBlocked:false};function onYouTubeIframeAPIReady(){player=new YT.Player('player',{events:{onReady:function(){playbackStatus.ready=true;},onStateChange:function(e){playbackStatus.state=e.data;},onError:function(e){playbackStatus.error=e.data;},onAutoplayBlocked:function(){playbackStatus.autoplayBlocked=true;}}});}"
                + "window.ytSnapshot=function(){var s=Object.assign({},playbackStatus);if(playbackStatus.ready){try{s.time=player.getCurrentTime();s.duration=player.getDuration();s.state=player.getPlayerState();s.muted=player.isMuted();s.volume=player.getVolume();s.loaded=player.getVideoLoadedFraction();}catch(e){}}return s;};"
                + "window.ytCommand=function(action){if(!playbackStatus.ready)return;if(action==='toggle'){player.getPlayerState()===1?player.pauseVideo():player.playVideo();}else if(action==='forward'){player.seekTo(player.getCurrentTime()+10,true);}else if(action==='rewind'){player.seekTo(Math.max(0,player.getCurrentTime()-10),true);}};"
                // Load the API only after its event receiver exists.
                + "</script><script src='https://www.youtube.com/iframe_api'></script>"
                + "</body></html>";
    }

    /**
     * Codes 101 and 150 share one message. Any other unlisted value, such as 7, returns the
     * generic text ending "(código 7)".
     */
    static String errorMessage(int code) {
        switch (code) {
            case 2: return "Identificador de vídeo inválido.";
            case 5: return "O player HTML5 não conseguiu reproduzir este vídeo neste dispositivo.";
            case 100: return "Este vídeo foi removido, é privado ou está indisponível.";
            case 101: case 150: return "O responsável por este vídeo não permite reprodução incorporada.";
            case 153: return "O YouTube não reconheceu a identificação do aplicativo. Tente novamente mais tarde.";
            default: return "O YouTube não disponibilizou a reprodução neste dispositivo (código " + code + ").";
        }
    }
}
