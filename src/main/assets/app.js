// The journal page. It keeps the journal through window.SelneLix (load, save) and calls the
// bridge for files, printing, reminders and updates; MainActivity answers through the
// window.selneLix… functions defined at the end.
'use strict';
(function () {
  const bridge = window.SelneLix;
  const $ = (id) => document.getElementById(id);
  const KINDS = { expense: 'Расход', odometer: 'Пробег', maintenance: 'ТО' };
  let journal = read();
  let form = null;
  let current = 'journal';

  function empty() {
    return { schema: 1, cars: [], events: [], inbox: [], reminders: [], notify: false, digest: false };
  }

  function read() {
    try {
      const value = JSON.parse(bridge.load());
      if (value && value.schema === 1) return Object.assign(empty(), value);
    } catch (ignored) { }
    return empty();
  }

  function save() {
    return bridge.save(JSON.stringify(journal)) === true;
  }

  function newId() {
    return Date.now().toString(36) + Math.random().toString(36).slice(2, 10);
  }

  function today() {
    const now = new Date();
    now.setMinutes(now.getMinutes() - now.getTimezoneOffset());
    return now.toISOString().slice(0, 10);
  }

  function el(tag, text, onClick) {
    const node = document.createElement(tag);
    if (text !== undefined) node.textContent = text;
    if (onClick) node.addEventListener('click', onClick);
    return node;
  }

  function escape(text) {
    return String(text == null ? '' : text).replace(/[&<>"']/g, (c) => '&#' + c.charCodeAt(0) + ';');
  }

  function notice(text) {
    $('notice').textContent = text;
    $('notice').hidden = !text;
  }

  function carName(id) {
    const car = journal.cars.find((item) => item.id === id);
    return car ? car.name : '';
  }

  // Image addresses of an attachment: the image itself, or each page of a PDF.
  function pictures(file) {
    if (file.type === 'application/pdf') {
      const pages = bridge.pdfPages(file.id);
      return Array.from({ length: pages }, (_, page) => '/files/' + file.id + '?page=' + page);
    }
    return file.type.startsWith('image/') ? ['/files/' + file.id] : [];
  }

  function attachmentView(file) {
    const item = el('div');
    item.append(el('span', file.name));
    for (const src of pictures(file)) {
      const image = el('img');
      image.src = src;
      image.alt = file.name;
      item.append(image);
    }
    for (const [action, label] of [['save', 'Сохранить'], ['share', 'Поделиться'], ['open', 'Открыть']]) {
      item.append(el('button', label, () => bridge.attachmentAction(action, file.id, file.name)));
    }
    return item;
  }

  function sorted() {
    return journal.events.slice().sort((a, b) => b.date.localeCompare(a.date));
  }

  function describe(event) {
    return [KINDS[event.kind], event.date, carName(event.carId),
      event.amount != null ? event.amount + ' ₽' : '', event.odometer != null ? event.odometer + ' км' : '',
      event.note || ''].filter(Boolean).join(' · ');
  }

  function renderJournal() {
    const list = $('events');
    list.replaceChildren();
    for (const event of sorted()) {
      const item = el('li', describe(event));
      for (const file of event.attachments) item.append(attachmentView(file));
      list.append(item);
    }
    if (!journal.events.length) list.append(el('li', 'Записей пока нет.'));
  }

  function renderInbox() {
    $('inbox-count').textContent = journal.inbox.length ? '(' + journal.inbox.length + ')' : '';
    const list = $('inbox-list');
    list.replaceChildren();
    for (const batch of journal.inbox) {
      const item = el('li', batch.date + ' · файлов: ' + batch.attachments.length);
      for (const file of batch.attachments) item.append(attachmentView(file));
      item.append(el('button', 'Сделать записью', () => openForm('expense', batch)));
      item.append(el('button', 'Удалить', () => {
        if (!confirm('Удалить эти файлы из входящих?')) return;
        journal.inbox = journal.inbox.filter((other) => other.id !== batch.id);
        save();
        render();
      }));
      list.append(item);
    }
    if (!journal.inbox.length) list.append(el('li', 'Входящих файлов нет.'));
  }

  function renderReminders() {
    const list = $('reminder-list');
    list.replaceChildren();
    for (const task of journal.reminders) {
      const item = el('li', task.title + ' · до ' + task.due + (task.insurance ? ' · страховка' : ''));
      item.append(el('button', 'Удалить', () => {
        journal.reminders = journal.reminders.filter((other) => other.id !== task.id);
        syncReminders();
      }));
      list.append(item);
    }
    $('notify').checked = journal.notify;
    $('digest').checked = journal.digest;
    $('notification-settings').hidden = bridge.notificationsEnabled();
  }

  function renderSettings() {
    $('version').textContent = bridge.installedVersion();
    $('channel').value = bridge.releaseChannel();
    const signedIn = bridge.releaseSignedIn();
    $('account').textContent = signedIn ? 'Вход в канал обновлений выполнен.' : 'Вход в канал обновлений не выполнен.';
    $('sign-out').hidden = !signedIn;
    $('install-update').hidden = !bridge.hasDownloadedUpdate();
  }

  function renderForm() {
    $('entry-title').textContent = KINDS[form.kind];
    $('amount-field').hidden = form.kind === 'odometer';
    $('odometer-field').hidden = form.kind !== 'odometer';
    const files = $('entry-files');
    files.replaceChildren(...form.attachments.map((file) => el('li', file.name)));
  }

  function render() {
    renderJournal();
    renderInbox();
    if (current === 'reminders') renderReminders();
    if (current === 'settings') renderSettings();
  }

  function show(part) {
    current = part;
    for (const section of document.querySelectorAll('.part')) section.hidden = section.id !== part;
    for (const button of document.querySelectorAll('nav button')) {
      button.classList.toggle('current', button.dataset.part === part);
    }
    render();
  }

  function openForm(kind, batch) {
    form = { kind, attachments: batch ? batch.attachments.slice() : [], inboxId: batch ? batch.id : null };
    const select = $('entry-car');
    select.replaceChildren(...journal.cars.map((car) => {
      const option = el('option', car.name);
      option.value = car.id;
      return option;
    }));
    $('entry-date').value = today();
    for (const field of ['entry-amount', 'entry-odometer', 'entry-note']) $(field).value = '';
    $('entry-error').textContent = '';
    renderForm();
    show('entry');
  }

  function number(id) {
    const text = $(id).value.trim();
    return text === '' || isNaN(Number(text)) ? null : Number(text);
  }

  function saveEntry() {
    const event = {
      id: newId(), carId: $('entry-car').value, kind: form.kind, date: $('entry-date').value,
      amount: form.kind === 'odometer' ? null : number('entry-amount'),
      odometer: form.kind === 'odometer' ? number('entry-odometer') : null,
      note: $('entry-note').value.trim(), attachments: form.attachments,
    };
    const reading = form.kind === 'odometer' ? event.odometer : event.amount;
    if (!event.carId || !event.date || reading == null) {
      $('entry-error').textContent = journal.cars.length ? 'Заполни машину, дату и '
        + (form.kind === 'odometer' ? 'пробег.' : 'сумму.') : 'Сначала добавь машину.';
      return;
    }
    const before = journal;
    journal = Object.assign({}, journal, {
      events: journal.events.concat(event),
      inbox: journal.inbox.filter((batch) => batch.id !== form.inboxId),
    });
    if (!save()) {
      journal = before;
      $('entry-error').textContent = 'Не удалось сохранить запись.';
      return;
    }
    form = null;
    show('journal');
  }

  function syncReminders() {
    save();
    bridge.reminders(JSON.stringify(journal.reminders), journal.notify, journal.digest);
    renderReminders();
  }

  function report() {
    const events = sorted();
    const rows = events.map((event) => '<tr><td>' + [event.date, carName(event.carId), KINDS[event.kind],
      event.amount, event.odometer, event.note].map(escape).join('</td><td>') + '</td></tr>');
    const images = events.flatMap((event) => event.attachments.flatMap(pictures))
      .map((src) => '<img src="' + escape(src) + '">');
    const html = '<h1>Сервисная история</h1><table><tr><th>Дата</th><th>Машина</th><th>Запись</th>'
      + '<th>Сумма, ₽</th><th>Пробег, км</th><th>Заметка</th></tr>' + rows.join('') + '</table>' + images.join('');
    $('print-area').innerHTML = html;
    bridge.printReport(html);
  }

  for (const button of document.querySelectorAll('nav button')) {
    button.addEventListener('click', () => show(button.dataset.part));
  }
  for (const button of document.querySelectorAll('[data-new]')) {
    button.addEventListener('click', () => openForm(button.dataset.new));
  }
  for (const button of document.querySelectorAll('[data-pick]')) {
    button.addEventListener('click', () => bridge.pick(button.dataset.pick));
  }
  $('car-form').addEventListener('submit', (submit) => {
    submit.preventDefault();
    const name = $('car-name').value.trim();
    if (!name) return;
    journal.cars.push({ id: newId(), name });
    $('car-name').value = '';
    save();
    render();
  });
  $('report').addEventListener('click', report);
  $('entry-save').addEventListener('click', saveEntry);
  $('entry-cancel').addEventListener('click', () => window.selneLixBack());
  $('reminder-form').addEventListener('submit', (submit) => {
    submit.preventDefault();
    const title = $('reminder-title').value.trim();
    const due = $('reminder-due').value;
    if (!title || !due) return notice('Укажи, что сделать и к какой дате.');
    journal.reminders.push({ id: newId(), title, due, insurance: $('reminder-insurance').checked });
    $('reminder-title').value = '';
    syncReminders();
  });
  $('notify').addEventListener('change', () => {
    journal.notify = $('notify').checked;
    if (journal.notify) bridge.notificationPermission();
    syncReminders();
  });
  $('digest').addEventListener('change', () => {
    journal.digest = $('digest').checked;
    syncReminders();
  });
  $('notification-settings').addEventListener('click', () => bridge.openNotificationSettings());
  $('backup').addEventListener('click', () => bridge.backup());
  $('restore').addEventListener('click', () => {
    if (confirm('Заменить журнал данными из резервной копии?')) bridge.pick('restore');
  });
  $('channel-form').addEventListener('submit', (submit) => {
    submit.preventDefault();
    $('update-status').textContent = bridge.saveReleaseChannel($('channel').value.trim())
      ? 'Адрес канала сохранён.' : 'Нужен HTTPS-адрес канала.';
  });
  $('check-update').addEventListener('click', () => bridge.checkOnlineUpdate());
  $('check-channel').addEventListener('click', () => bridge.checkManualUpdate());
  $('install-update').addEventListener('click', () => bridge.installDownloadedUpdate());
  $('sign-out').addEventListener('click', () => bridge.releaseSignOut());

  window.selneLixAction = (name) => {
    if (KINDS[name]) openForm(name);
    else if (name === 'journal' || name === 'inbox') show(name);
  };

  // Answers true only when the files were taken: Java keeps a shared batch until then.
  window.selneLixFiles = (source, files, warning) => {
    if (warning) notice(warning);
    if (source === 'restore') {
      journal = read();
      form = null;
      show('journal');
      return true;
    }
    if (!Array.isArray(files) || !files.length) return false;
    if (source === 'shared') {
      journal.inbox.push({ id: newId(), date: today(), attachments: files });
      if (!save()) {
        journal.inbox.pop();
        return false;
      }
      render();
      return true;
    }
    if ((source === 'receipt' || source === 'attachment') && form) {
      form.attachments.push(...files);
      renderForm();
      return true;
    }
    return false;
  };
  window.selneLixNotice = notice;
  window.selneLixUpdateStatus = (text) => { $('update-status').textContent = text; };
  window.selneLixResume = () => render();
  window.selneLixReleaseAccountChanged = () => render();
  window.selneLixNotificationPermissionChanged = () => render();
  window.selneLixBack = () => {
    if (current === 'journal') return false;
    form = null;
    show('journal');
    return true;
  };

  show('journal');
  bridge.ready();
})();
