/*
 * Restricts a camera-page WebView. After each page load it injects CSS and a script that leave
 * only the live RTC video visible and make the react buttons compact. It also blocks main-frame
 * navigation away from the camera widget.
 */
package nl.evsator.app.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class CamWatchWebViewClient : WebViewClient() {
    // toon alleen de RTC-video (zonder filters, passend geschaald), verberg de
    // chat en de overlays van de pagina en zet de react-knoppen compact rechtsonder
    override fun onPageFinished(view: WebView, url: String?) {
        // The script mutes the video and sets it to play inline. Every 1.5 seconds it restarts the
        // video if it has a stream but is paused. It hides the chat box and any frame child whose
        // inline style is left 12px with column layout, and checks again every second to catch
        // elements added later.
        view.evaluateJavascript("""
(function(){
  var st=document.createElement('style');
  st.textContent='.cam-frame video:not(.cam-rtc-video){display:none!important}'+
    '.cam-frame{isolation:auto!important;background:#000!important}'+
    '.cam-rtc-video{filter:none!important;transform:none!important;z-index:1!important;background:#000!important;object-fit:contain!important}'+
    '.cam-rtc-caption{display:none!important}'+
    '.cam-react-dock{right:8px!important;bottom:12px!important;left:auto!important;top:auto!important}'+
    '.cam-react-bar{flex-direction:column!important;gap:4px!important;padding:4px!important}'+
    '.cam-react-btn{width:38px!important;height:38px!important;font-size:20px!important}';
  document.head.appendChild(st);
  var v=document.querySelector('.cam-rtc-video');
  if(v){v.muted=true;v.playsInline=true;setInterval(function(){ if(v.srcObject&&v.paused){v.play().catch(function(){});} },1500);}
  function noOverlay(){
    var b=document.querySelector('.cam-chat'); if(b) b.style.display='none';
    var f=document.querySelector('.cam-frame'); if(!f) return;
    for(var i=0;i<f.children.length;i++){var c=f.children[i];
      if(c.style&&c.style.left==='12px'&&c.style.flexDirection==='column'){c.style.display='none';}}
  }
  noOverlay(); setInterval(noOverlay,1000);
})();
""", null)
    }
    // houd navigatie in het hoofdframe binnen het camera-widget; andere
    // links worden geblokkeerd
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subframe requests are never intercepted.
        if (!request.isForMainFrame) return false
        val u = request.url.toString()
        // Returning true cancels the load, so any main-frame URL without widget_cam is blocked.
        return !u.contains("widget_cam")
    }
}
