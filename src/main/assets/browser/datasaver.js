// 省流量（页面侧）：配置来自 DataSaver 在脚本前声明的全局 __ycS {img, video, yt, w}。
// img：srcset 只留不超过 w 的最大候选；video：不预加载、不自动播放，YouTube 画质上限 yt。
(function (S) {
  if (!S || window.__ycSaver) return;
  window.__ycSaver = 1;
  function img(el) {
    var ss = el.getAttribute('srcset');
    if (!ss || el.__ycs) return;
    el.__ycs = 1;
    var best = null, bw = 0;
    ss.split(',').forEach(function (p) {
      var m = p.trim().split(/\s+/), w = parseInt(m[1], 10);
      if (/w$/.test(m[1] || '') && w <= S.w && w > bw) { bw = w; best = m[0]; }
    });
    if (best) { el.setAttribute('srcset', best + ' ' + bw + 'w'); el.setAttribute('sizes', bw + 'px'); }
  }
  function vid(el) {
    if (el.__ycv) return;
    el.__ycv = 1;
    el.preload = 'none'; el.autoplay = false; el.removeAttribute('autoplay');
  }
  function yt() {
    var p = document.getElementById('movie_player');
    if (p && p.setPlaybackQualityRange) try { p.setPlaybackQualityRange(S.yt, S.yt); } catch (e) {}
  }
  function scan(root) {
    if (!root.querySelectorAll) return;
    if (S.img) root.querySelectorAll('img[srcset],source[srcset]').forEach(img);
    if (S.video) { root.querySelectorAll('video').forEach(vid); yt(); }
  }
  new MutationObserver(function (ms) {
    ms.forEach(function (m) {
      m.addedNodes.forEach(function (n) {
        if (n.nodeType !== 1) return;
        if (S.img && n.matches('img[srcset],source[srcset]')) img(n);
        if (S.video && n.tagName === 'VIDEO') vid(n);
        scan(n);
      });
    });
  }).observe(document.documentElement || document, { childList: true, subtree: true });
  document.addEventListener('DOMContentLoaded', function () { scan(document); });
})(typeof __ycS === 'object' ? __ycS : null);
