/* Preloads the next videos of the feed while media is active; pro1StopPreload stops it. */
(function () {
  function current(videos) {
    var best = 0, bestArea = -1;
    for (var i = 0; i < videos.length; i++) {
      if (!videos[i].paused) return i;
      var box = videos[i].getBoundingClientRect();
      var height = window.innerHeight || document.documentElement.clientHeight;
      var seen = Math.max(0, Math.min(box.bottom, height) - Math.max(box.top, 0));
      if (seen > bestArea) { best = i; bestArea = seen; }
    }
    return best;
  }
  function mark() {
    if (window.__pro1MediaActive === false) return;
    var videos = document.querySelectorAll('video');
    if (!videos.length) return;
    var index = current(videos);
    for (var next = index + 1; next <= index + 2 && next < videos.length; next++) videos[next].preload = 'auto';
  }
  window.pro1StopPreload = function () {
    var videos = document.querySelectorAll('video');
    for (var i = 0; i < videos.length; i++) if (videos[i].paused) videos[i].preload = 'none';
  };
  if (!window.__pro1PreloadListener) {
    window.__pro1PreloadListener = true;
    // The feed moves by scrolling and by the next video starting to play.
    document.addEventListener('scroll', mark, true);
    document.addEventListener('playing', mark, true);
    window.addEventListener('pro1-preload-refresh', mark);
  }
  mark();
})();
