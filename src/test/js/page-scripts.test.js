// Runs the page scripts, joined as TikTokWebsite joins them, on a small stand-in page.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const assets = path.join(__dirname, '../../main/assets');
const script = ['tiktok-media.js', 'tiktok-shell.js', 'tiktok-preload.js']
  .map((name) => fs.readFileSync(path.join(assets, name), 'utf8')).join('\n');

function events() {
  const listeners = {};
  return {
    addEventListener(type, listener) { (listeners[type] = listeners[type] || []).push(listener); },
    dispatchEvent(event) { (listeners[event.type] || []).forEach((listener) => listener(event)); return true; },
  };
}

function video(top, options) {
  return Object.assign({ paused: true, ended: false, currentSrc: '', src: '', preload: '',
    getBoundingClientRect: () => ({ top, bottom: top + 800, left: 0, right: 400 }),
    querySelector: () => null }, options);
}

function page({ videos = [], profile = null, parent = null } = {}) {
  const document = Object.assign(events(), {
    documentElement: { clientHeight: 800, clientWidth: 400 },
    querySelectorAll: (selector) => (selector === 'video' ? videos : []),
    querySelector: (selector) => (selector === 'a[data-e2e="nav-profile"]' && profile
      ? { getAttribute: () => profile } : null),
  });
  const window = Object.assign(events(), { innerHeight: 800, innerWidth: 400, document });
  window.window = window;
  window.parent = parent || window;
  window.Event = class { constructor(type) { this.type = type; } };
  vm.createContext(window);
  vm.runInContext(script, window);
  vm.runInContext(script, window); // each page event runs it again
  return window;
}

test('media snapshot: the playing video, else the one in view, else null', () => {
  const playing = page({ videos: [video(0, { src: 'https://v16.tiktokcdn.com/a.mp4' }),
    video(800, { paused: false, currentSrc: 'https://v16.tiktokcdn.com/b.mp4' })] });
  assert.deepStrictEqual({ ...playing.pro1MediaSnapshot() }, { mediaUrl: 'https://v16.tiktokcdn.com/b.mp4' });
  const inView = page({ videos: [video(-700, { src: 'https://v16.tiktokcdn.com/up.mp4' }),
    video(100, { querySelector: () => ({ src: 'https://v16.tiktokcdn.com/nested.mp4' }) })] });
  assert.strictEqual(inView.pro1MediaSnapshot().mediaUrl, 'https://v16.tiktokcdn.com/nested.mp4');
  assert.strictEqual(page().pro1MediaSnapshot(), null);
  assert.strictEqual(page({ videos: [video(0)] }).pro1MediaSnapshot(), null);
});

test('media snapshot: a frame answers its parent once, with the token', () => {
  const sent = [];
  const parent = { postMessage: (message, origin) => sent.push([message, origin]) };
  const frame = page({ parent, videos: [video(0, { paused: false, src: 'https://v16.tiktokcdn.com/c.mp4' })] });
  frame.dispatchEvent({ type: 'message', source: parent, data: { type: 'pro1-media-request', token: 't1' } });
  frame.dispatchEvent({ type: 'message', source: {}, data: { type: 'pro1-media-request', token: 'x' } });
  assert.strictEqual(sent.length, 1);
  assert.strictEqual(sent[0][1], '*');
  assert.strictEqual(sent[0][0].type, 'pro1-media-result');
  assert.strictEqual(sent[0][0].token, 't1');
  assert.strictEqual(sent[0][0].media.mediaUrl, 'https://v16.tiktokcdn.com/c.mp4');
});

test('account snapshot: the handle of the profile link, or nothing', () => {
  assert.strictEqual(page({ profile: '/@lenta.user_1' }).pro1AccountSnapshot().handle, 'lenta.user_1');
  assert.deepStrictEqual({ ...page().pro1AccountSnapshot() }, {});
  assert.deepStrictEqual({ ...page({ profile: '/foryou' }).pro1AccountSnapshot() }, {});
});

test('preload: marks the next two videos, stops, and starts again on refresh', () => {
  const videos = [video(0, { paused: false }), video(800), video(1600), video(2400)];
  const window = page({ videos });
  assert.deepStrictEqual(videos.map((v) => v.preload), ['', 'auto', 'auto', '']);
  window.__pro1MediaActive = false;
  window.pro1StopPreload();
  assert.deepStrictEqual(videos.map((v) => v.preload), ['', 'none', 'none', 'none']);
  window.document.dispatchEvent({ type: 'scroll' });
  assert.deepStrictEqual(videos.map((v) => v.preload), ['', 'none', 'none', 'none']);
  videos[0].paused = true;
  videos[2].paused = false;
  window.__pro1MediaActive = true;
  window.dispatchEvent(new window.Event('pro1-preload-refresh'));
  assert.deepStrictEqual(videos.map((v) => v.preload), ['', 'none', 'none', 'auto']);
});
