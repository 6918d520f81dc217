/* Media snapshot of the page: the source URL of the video the user is watching. */
(function () {
  function source(video) {
    var url = video.currentSrc || video.src;
    if (!url) {
      var nested = video.querySelector('source');
      url = nested && nested.src;
    }
    return url || null;
  }
  function area(video) {
    var box = video.getBoundingClientRect();
    var height = window.innerHeight || document.documentElement.clientHeight;
    var width = window.innerWidth || document.documentElement.clientWidth;
    return Math.max(0, Math.min(box.bottom, height) - Math.max(box.top, 0)) *
      Math.max(0, Math.min(box.right, width) - Math.max(box.left, 0));
  }
  // The playing video wins; otherwise the one with the most visible area.
  window.pro1MediaSnapshot = function () {
    var videos = document.querySelectorAll('video'), best = null, bestArea = -1;
    for (var i = 0; i < videos.length; i++) {
      var video = videos[i];
      if (!source(video)) continue;
      if (!video.paused && !video.ended) return { mediaUrl: source(video) };
      var seen = area(video);
      if (seen > bestArea) { best = video; bestArea = seen; }
    }
    return best ? { mediaUrl: source(best) } : null;
  };
  // Inside the player's iframe, answer the parent page's tokened request.
  if (window.parent !== window && !window.__pro1MediaListener) {
    window.__pro1MediaListener = true;
    window.addEventListener('message', function (event) {
      var data = event.data;
      if (event.source !== window.parent || !data || data.type !== 'pro1-media-request') return;
      window.parent.postMessage({ type: 'pro1-media-result', token: data.token,
        media: window.pro1MediaSnapshot() }, '*');
    });
  }
})();
