// The page's own rules, in jsdom with a stand-in window.SelneLix that records every call.
'use strict';
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const assets = path.join(__dirname, '../../main/assets');

function page({ saves = true, journal = null } = {}) {
  const dom = new JSDOM(fs.readFileSync(path.join(assets, 'index.html'), 'utf8'), { runScripts: 'outside-only' });
  const calls = [];
  let stored = journal === null ? 'null' : JSON.stringify(journal);
  const record = (name, answer) => (...args) => { calls.push([name, ...args]); return answer; };
  dom.window.SelneLix = new Proxy({
    load: () => stored,
    save: (value) => { calls.push(['save', value]); if (saves) stored = value; return saves; },
    pdfPages: record('pdfPages', 0), notificationsEnabled: record('notificationsEnabled', true),
    installedVersion: record('installedVersion', '1.0'), releaseChannel: record('releaseChannel', ''),
    releaseSignedIn: record('releaseSignedIn', false), hasDownloadedUpdate: record('hasDownloadedUpdate', false),
  }, { get: (target, name) => target[name] || record(name) });
  dom.window.confirm = () => true;
  dom.window.eval(fs.readFileSync(path.join(assets, 'app.js'), 'utf8'));
  const $ = (id) => dom.window.document.getElementById(id);
  const saved = () => JSON.parse(stored);
  return { window: dom.window, calls, $, saved };
}

const files = [{ id: '0f8b7c1e-1111-4222-8333-944445555666.jpg', name: 'Чек.jpg', type: 'image/jpeg' }];

test('the page loads the journal and says ready', () => {
  const { calls } = page();
  assert.deepStrictEqual(calls.filter((call) => call[0] === 'ready'), [['ready']]);
});

test('a shared batch lands in the inbox only when it is saved', () => {
  const { window, saved } = page();
  assert.strictEqual(window.selneLixFiles('shared', files, ''), true);
  assert.deepStrictEqual(saved().inbox[0].attachments, files);
  assert.strictEqual(window.selneLixFiles('shared', [], ''), false);
  assert.strictEqual(page({ saves: false }).window.selneLixFiles('shared', files, ''), false);
});

test('back closes a form and leaves the journal to Android', () => {
  const { window } = page();
  assert.strictEqual(window.selneLixBack(), false);
  window.selneLixAction('expense');
  assert.strictEqual(window.selneLixBack(), true);
  assert.strictEqual(window.selneLixBack(), false);
});

test('an entry needs its amount, and takes the picked files', () => {
  const journal = { schema: 1, cars: [{ id: 'c1', name: 'Лада' }], events: [], inbox: [], reminders: [], notify: false, digest: false };
  const { window, $, calls, saved } = page({ journal });
  window.selneLixAction('expense');
  $('entry-save').click();
  assert.ok(!calls.some((call) => call[0] === 'save'));
  assert.notStrictEqual($('entry-error').textContent, '');
  window.selneLixFiles('receipt', files, '');
  $('entry-amount').value = '1500';
  $('entry-save').click();
  assert.strictEqual(saved().events[0].amount, 1500);
  assert.deepStrictEqual(saved().events[0].attachments, files);
});

test('a reminder change sends the tasks', () => {
  const { $, calls } = page();
  $('reminder-title').value = 'ОСАГО';
  $('reminder-due').value = '2027-01-10';
  $('reminder-insurance').checked = true;
  $('reminder-form').requestSubmit();
  const sent = calls.find((call) => call[0] === 'reminders');
  assert.deepStrictEqual(JSON.parse(sent[1]).map(({ title, due, insurance }) => ({ title, due, insurance })),
    [{ title: 'ОСАГО', due: '2027-01-10', insurance: true }]);
});
