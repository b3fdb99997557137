// YouTube pages: while ad blocking is on for the site (the FmdAB bridge answers), a playing video
// ad is run to its end and its skip button pressed.
(function () {
  if (window.__fmdYT || typeof FmdAB === 'undefined') return;
  window.__fmdYT = 1;
  var host = location.hostname;
  if (FmdAB.css(host) === '' && FmdAB.generic(host) === '[]') return;
  setInterval(function () {
    var v = document.querySelector('.ad-showing video');
    if (v && isFinite(v.duration)) v.currentTime = v.duration;
    var b = document.querySelector('.ytp-ad-skip-button,.ytp-ad-skip-button-modern,.ytp-skip-ad-button');
    if (b) b.click();
  }, 500);
})();
