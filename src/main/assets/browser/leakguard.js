// 防泄漏：在页面脚本之前执行。不让页面从 UA Client Hints 得知运行在 WebView 里，
// 不让 WebRTC 候选地址泄露本机/局域网地址（只丢弃 host 型私网候选，其余照常）。
(function () {
  if (window.__ycLG) return;
  try { Object.defineProperty(window, '__ycLG', { value: 1 }); } catch (e) {}
  // ① navigator.userAgentData：去掉 "Android WebView" 品牌
  try {
    var ud = navigator.userAgentData;
    if (ud) {
      var proto = Object.getPrototypeOf(ud);
      var clean = function (l) { return (l || []).filter(function (b) { return !/webview/i.test(b.brand); }); };
      var brands = clean(ud.brands);
      Object.defineProperty(proto, 'brands', { get: function () { return brands; }, configurable: true });
      var hev = proto.getHighEntropyValues;
      if (hev) proto.getHighEntropyValues = function (h) {
        return hev.call(this, h).then(function (v) {
          if (v.brands) v.brands = clean(v.brands);
          if (v.fullVersionList) v.fullVersionList = clean(v.fullVersionList);
          return v;
        });
      };
    }
  } catch (e) {}
  // ② WebRTC：丢弃带本机/私网/mDNS 地址的 host 候选
  try {
    var PC = window.RTCPeerConnection || window.webkitRTCPeerConnection;
    if (PC) {
      var LOCAL = /(^|\s)(10\.\d+\.\d+\.\d+|127\.\d+\.\d+\.\d+|192\.168\.\d+\.\d+|172\.(1[6-9]|2\d|3[01])\.\d+\.\d+|169\.254\.\d+\.\d+|[0-9a-f]*:[0-9a-f:]*:[0-9a-f:.]*|[\w-]+\.local)\s+\d+\s+typ\s+host/i;
      var leaks = function (ev) { return ev && ev.candidate && LOCAL.test(ev.candidate.candidate || ''); };
      var add = PC.prototype.addEventListener;
      PC.prototype.addEventListener = function (type, fn, opt) {
        if (type === 'icecandidate' && typeof fn === 'function') {
          var f = fn; fn = function (ev) { if (!leaks(ev)) return f.call(this, ev); };
        }
        return add.call(this, type, fn, opt);
      };
      var d = Object.getOwnPropertyDescriptor(PC.prototype, 'onicecandidate');
      if (d && d.set) Object.defineProperty(PC.prototype, 'onicecandidate', {
        configurable: true, get: d.get,
        set: function (fn) { d.set.call(this, typeof fn === 'function' ? function (ev) { if (!leaks(ev)) return fn.call(this, ev); } : fn); }
      });
      var desc = Object.getOwnPropertyDescriptor(PC.prototype, 'localDescription');
      if (desc && desc.get) Object.defineProperty(PC.prototype, 'localDescription', {
        configurable: true,
        get: function () {
          var v = desc.get.call(this);
          if (!v || !v.sdp) return v;
          var sdp = v.sdp.split('\r\n').filter(function (l) { return !(l.indexOf('a=candidate:') === 0 && LOCAL.test(l)); }).join('\r\n');
          return { type: v.type, sdp: sdp, toJSON: function () { return { type: v.type, sdp: sdp }; } };
        }
      });
    }
  } catch (e) {}
})();
