/*
 * Builds an HTML page that shows TikTok's embed player in a borderless iframe filling the viewport
 * and relays messages between the page and the player. The page exposes pro1State, which player
 * events update, and pro1Command, which posts player commands. It also exposes pro1RequestMedia,
 * whose reply lands in pro1MediaResult and is tagged with the request's token.
 */
package ru.prideto.lenta;

/** Minimal native wrapper around TikTok's own embed player. */
public final class PlayerPage {
    public static final String BASE_URL = "https://appassets.androidplatform.net/player/";

    private PlayerPage() {}

    public static String html(VideoLink link) {
        // Ampersands in the player URL are escaped for the single-quoted src attribute. The
        // listener accepts only messages from the iframe's window with the tiktok.com origin. It
        // stores a media result by its token and otherwise requires the x-tiktok-player flag.
        // State 1 clears the error, and a player error without an errorCode is stored as 1.
        return "<!doctype html><html><head><meta name='viewport' "
                + "content='width=device-width,initial-scale=1'><style>"
                + "html,body{margin:0;width:100%;height:100%;overflow:hidden;background:#000}"
                + "iframe{border:0;width:100%;height:100%;display:block}</style></head><body>"
                + "<iframe id='player' title='TikTok video' src='"
                + link.playerUrl().replace("&", "&amp;") + "' allow='autoplay; fullscreen' "
                + "allowfullscreen></iframe><script>"
                + "window.pro1State={ready:false,state:-1,muted:false,error:0};"
                + "window.pro1Command=function(type){document.getElementById('player')"
                + ".contentWindow.postMessage({type:type,'x-tiktok-player':true},"
                + "'https://www.tiktok.com')};"
                + "window.pro1RequestMedia=function(token){window.pro1MediaResult=null;"
                + "document.getElementById('player').contentWindow.postMessage("
                + "{type:'pro1-media-request',token:token},'https://www.tiktok.com')};"
                + "window.addEventListener('message',function(e){var frame=document"
                + ".getElementById('player');if(e.origin!=='https://www.tiktok.com'||"
                + "e.source!==frame.contentWindow||!e.data)return;var d=e.data;"
                + "if(d.type==='pro1-media-result'){window.pro1MediaResult="
                + "{token:d.token,media:d.media};return;}"
                + "if(d['x-tiktok-player']!==true)return;if(d.type==='onPlayerReady')"
                + "pro1State.ready=true;if(d.type==='onStateChange'){pro1State.state="
                + "d.value;if(d.value===1)pro1State.error=0;}if(d.type==='onMute')"
                + "pro1State.muted=!!d.value;if(d.type==='onPlayerError')pro1State."
                + "error=(d.value&&d.value.errorCode)||1;});" + "</script></body></html>";
    }
}
