// Element hiding for every page: the host's CSS from the FmdAB bridge, and the generic class/id
// selectors that occur in the page (checked again as nodes are added).
(function () {
  if (window.__fmdAB || typeof FmdAB === 'undefined') return;
  window.__fmdAB = 1;
  var host = location.hostname;
  function add(css) {
    if (!css) return;
    var s = document.createElement('style');
    s.textContent = css;
    (document.head || document.documentElement).appendChild(s);
  }
  add(FmdAB.css(host));
  var want = {}, done = {}, any = false;
  try { JSON.parse(FmdAB.generic(host)).forEach(function (s) { want[s] = 1; any = true; }); } catch (e) {}
  if (!any) return;
  function scan(root) {
    var sel = [];
    function take(k) { if (want[k] && !done[k]) { done[k] = 1; sel.push(k); } }
    var all = [root].concat([].slice.call(root.querySelectorAll('[id],[class]')));
    all.forEach(function (e) {
      if (e.id) take('#' + e.id);
      if (e.classList) e.classList.forEach(function (c) { take('.' + c); });
    });
    if (sel.length) add(sel.join(',') + '{display:none!important}');
  }
  function start() {
    scan(document.documentElement);
    new MutationObserver(function (ms) {
      ms.forEach(function (m) { m.addedNodes.forEach(function (n) { if (n.nodeType === 1) scan(n); }); });
    }).observe(document.documentElement, { childList: true, subtree: true });
  }
  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', start); else start();
})();
