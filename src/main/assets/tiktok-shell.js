/* Account snapshot: the handle of the signed-in account, from the page's own profile link. */
(function () {
  window.pro1AccountSnapshot = function () {
    var link = document.querySelector('a[data-e2e="nav-profile"]');
    var match = link && /^\/@([A-Za-z0-9._]{2,32})\/?$/.exec(link.getAttribute('href') || '');
    return match ? { handle: match[1] } : {};
  };
})();
