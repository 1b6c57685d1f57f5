// Stand-in for the app's game backend, which is not rebuilt. It answers every endpoint of
// shared/api.md (plus api/User/buyDiamonds) from in-memory state that earlier requests changed.
// Node 20, no dependencies:  node stubs/server.js [port]   (listens on 127.0.0.1)
// "SMS to <phone>: <code>" and "EMAIL to <email>: <code>" lines on stdout stand in for the messages.
// Settings (environment):
//   PORT               port when none is given as argument (default 8080)
//   MARATHON_START     "HH:MM" daily start (default 22:00); "+M"/"-M" = M minutes after/before
//                      this server started, then daily; "off" = no marathon
//   MARATHON_MINUTES   marathon length (default 60)
//   MARATHON_QUESTIONS questions to finish (default 100)
//   MARATHON_WINNERS   winner places per night (default 10)
//   MARATHON_AWARD     prize pool in toman (default 1000000)
//   FIVE_OPEN, FIVE_CLOSE  hours the five is open (default 8, 20; 0 and 24 = always)
//   MIN_VERSION_CODE   lower appVersionCode gets the "update" status (default 0)
//   APP_DISABLED       if set, its text is shown as the app-status message
'use strict';
const http = require('node:http'), zlib = require('node:zlib'), crypto = require('node:crypto');
const env = process.env, num = (v, d) => (v === undefined || v === '' || isNaN(+v) ? d : +v);
const PORT = num(process.argv[2] || env.PORT, 8080);
const LEN = Math.min(num(env.MARATHON_MINUTES, 60), 1439) * 6e4, NQ = num(env.MARATHON_QUESTIONS, 100);
const CAP = num(env.MARATHON_WINNERS, 10), POOL = num(env.MARATHON_AWARD, 1000000);
const FIVE_OPEN = num(env.FIVE_OPEN, 8), FIVE_CLOSE = num(env.FIVE_CLOSE, 20), FIVE_Q = 30, FIVE_SECONDS = 300;
const MIN_VC = num(env.MIN_VERSION_CODE, 0), DAY = 864e5;
const LADDER = [10000, 15000, 20000, 25000, 30000, 40000, 50000, 60000, 80000, 100000];

// ---- state
const users = new Map(), tokens = new Map();          // userName -> user; token -> userName
const smsCodes = new Map(), verified = new Map();     // phone -> {code, exp}; phone -> expiry
const resetCodes = new Map();                         // email -> {code, exp}
const marathons = new Map();                          // id (yyyymmdd of start) -> marathon
const fiveRuns = new Map(), fiveWinners = new Set();  // userName -> run; "day|userName"
const cpWinners = new Set(), claims = [], payouts = [], reports = new Set();
const STATES = [
  ['تهران', ['تهران', 'شهریار', 'ورامین', 'دماوند']],
  ['اصفهان', ['اصفهان', 'کاشان', 'نجف آباد']],
  ['فارس', ['شیراز', 'مرودشت', 'کازرون']],
  ['خراسان رضوی', ['مشهد', 'نیشابور', 'سبزوار']],
  ['آذربایجان شرقی', ['تبریز', 'مراغه', 'مرند']],
];
const GROUPS = [ // a group without op has no questions yet ("coming soon")
  { id: 1, title: 'جمع', image: 'sum.png', op: '+', max: 99, maker: ['علی', 'رضایی'] },
  { id: 2, title: 'تفریق', image: 'minus.png', op: '-', max: 99, maker: ['مریم', 'احمدی'] },
  { id: 3, title: 'ضرب', image: 'times.png', op: '×', max: 12, maker: ['رضا', 'کریمی'] },
  { id: 4, title: 'تاریخ', image: 'history.png' },
];
const grp = id => GROUPS.find(g => g.id === parseInt(id));

// ---- helpers
const now = () => Date.now();
const day = (t = now()) => { const d = new Date(t); return d.getFullYear() * 1e4 + (d.getMonth() + 1) * 100 + d.getDate(); };
const hhmm = t => new Date(t).toTimeString().slice(0, 5), hms = t => new Date(t).toTimeString().slice(0, 8);
const dateLabel = t => String(day(t)).replace(/(\d{4})(\d\d)(\d\d)/, '$1/$2/$3');
const str = v => (v === undefined || v === null ? '' : String(v)).trim();
const digits = v => str(v).replace(/[\s-]/g, '');
const hash = (pw, salt) => crypto.createHash('sha256').update(salt + pw).digest('hex');
const newCode = () => String(crypto.randomInt(10000, 100000));
const user = b => users.get(str(b.userName));
const auth = b => { const u = user(b); return u && tokens.get(str(b.token)) === u.userName ? u : null; };
const byPhone = p => [...users.values()].find(u => u.phoneNumber === p);
const byEmail = e => [...users.values()].find(u => u.email && u.email === e.toLowerCase());
function newToken(u) { const t = crypto.randomBytes(16).toString('hex'); tokens.set(t, u.userName); return t; }
function addUser(f) {
  const u = { email: '', pw: null, salt: crypto.randomBytes(8).toString('hex'), bankAccountNumber: '', balance: 0,
    correctAnswers: 0, wrongAnswers: 0, lastRank: 0, numberOfWins: 0, diamonds: 5, day: day(), ...f };
  u.messages = [['خوش آمدید', `${u.name} عزیز، به ماراتن خوش آمدید. هر شب ساعت ${base === null ? '22:00' : hhmm(base)} منتظر شما هستیم.`]];
  users.set(u.userName, u);
  return u;
}
function diamonds(u) { // 5 free a day: topped up to 5 on the first use of each day
  if (u.day !== day()) { u.day = day(); u.diamonds = Math.max(u.diamonds, 5); }
  return u.diamonds;
}

// ---- questions: generated from their id (group * 1e6 + index), so answers can be judged later
function rng(s) {
  return n => { s = (s + 0x6D2B79F5) | 0; let t = Math.imul(s ^ (s >>> 15), 1 | s);
    t = (t + Math.imul(t ^ (t >>> 7), 61 | t)) ^ t; return Math.floor(((t ^ (t >>> 14)) >>> 0) / 4294967296 * n); };
}
function makeQ(id, op, max) {
  const r = rng(id);
  let a = 1 + r(max), b = 1 + r(max);
  if (op === '-' && a < b) [a, b] = [b, a];
  const right = op === '+' ? a + b : op === '-' ? a - b : a * b, correctItem = 1 + r(4);
  const offs = [1, 2, 3, 4, 5, 10];
  for (let i = offs.length - 1; i > 0; i--) { const j = r(i + 1); [offs[i], offs[j]] = [offs[j], offs[i]]; }
  const items = offs.slice(0, 3).map(k => (r(2) && right - k >= 0 ? right - k : right + k));
  items.splice(correctItem - 1, 0, right);
  const [itemA, itemB, itemC, itemD] = items.map(String);
  return { id, question: `${a} ${op} ${b} = ?`, itemA, itemB, itemC, itemD, correctItem };
}
const question = id => { const g = grp(Math.floor(id / 1e6)); return makeQ(id, g.op, g.max); };

// ---- the marathon schedule: starts at base + k days
const MS = env.MARATHON_START || '22:00';
let base = null;
if (/^[+-]\d+$/.test(MS)) base = now() + +MS * 6e4;
else if (/^\d{1,2}:\d{2}$/.test(MS)) { const [h, m] = MS.split(':'); base = new Date().setHours(+h, +m, 0, 0); }
function mar(start) {
  const id = day(start);
  if (!marathons.has(id)) marathons.set(id, { id, start, end: start + LEN, sessions: new Map(), winners: [] });
  return marathons.get(id);
}
function sched(t = now()) { // {cur: running marathon, last: last ended one, next: next start time}
  if (base === null) return {};
  const s = base + Math.floor((t - base) / DAY) * DAY;
  return t < s + LEN ? { cur: mar(s), last: mar(s - DAY), next: s + DAY } : { last: mar(s), next: s + DAY };
}
function prize(rank) {
  const top = [0.3, 0.2, 0.1].map(p => Math.round(POOL * p / 1000) * 1000);
  if (rank <= 3) return top[rank - 1];
  return Math.max(0, Math.floor((POOL - top[0] - top[1] - top[2]) / Math.max(CAP - 3, 1) / 1000) * 1000);
}
function rankOf(m, name, progress, at) {
  let r = 1;
  for (const s of m.sessions.values())
    if (s.userName !== name && (s.progress > progress || (s.progress === progress && s.at < at))) r++;
  return r;
}
function countdown(sec) { // H:M:S with 1 <= S <= 60, as the countdown fragments expect
  const s = ((sec - 1) % 60) + 1, m = (sec - s) / 60;
  return { remainingSeconds: s, remainingMinutes: m % 60, remainingHours: Math.floor(m / 60) };
}
const fiveOpen = () => { const h = new Date().getHours(); return h >= FIVE_OPEN && h < FIVE_CLOSE; };
const mustLogin = { result: 0, message: 'لطفا ابتدا وارد حساب کاربری خود شوید' };

// ---- endpoints (api/User/<name>), each gets the JSON body and returns the JSON answer
const api = {
  requestApplicationStatus(b) {
    if (env.APP_DISABLED) return { result: 1, title: 'توقف موقت', message: env.APP_DISABLED };
    if (num(b.appVersionCode, 0) < MIN_VC)
      return { result: 1, title: 'نسخه جدید', message: 'نسخه برنامه شما قدیمی است، لطفا نسخه جدید را نصب کنید.' };
    return { result: 0 };
  },

  login(b) {
    const u = user(b);
    if (u && u.pw && hash(str(b.password), u.salt) === u.pw) return { result: 1, token: newToken(u) };
    return { result: 0, message: 'نام کاربری یا رمز ورود صحیح نمی باشد' };
  },

  sendPhoneNumberForLogin(b) {
    const p = str(b.phoneNumber);
    if (!/^09\d{9}$/.test(p)) return { result: 0, message: 'شماره موبایل معتبر نیست (مانند 09123456789)' };
    let c = smsCodes.get(p);
    if (!c || c.exp < now()) smsCodes.set(p, (c = { code: newCode(), exp: now() + 10 * 6e4 }));
    console.log(`SMS to ${p}: ${c.code}`);
    return { result: 1 };
  },

  sendActivationCode(b) {
    const p = str(b.phoneNumber), a = str(b.activationCode), c = smsCodes.get(p);
    if (!a) return { result: 3 }; // the screen's automatic first call: stay silent
    if (!c || c.code !== a || c.exp < now()) return { result: 0, message: 'کد تایید صحیح نیست' };
    smsCodes.delete(p);
    verified.set(p, now() + 30 * 6e4);
    const u = byPhone(p);
    return u ? { result: 1, userName: u.userName, token: newToken(u) } : { result: 2 };
  },

  registerWithPhoneNumber(b) {
    const p = str(b.phoneNumber || b.userName), name = str(b.name), lastName = str(b.lastName), errs = [];
    if (!(verified.get(p) > now())) errs.push('شماره موبایل تایید نشده است');
    if (name.length < 2) errs.push('نام باید حداقل ۲ حرف باشد');
    if (lastName.length < 2) errs.push('نام خانوادگی باید حداقل ۲ حرف باشد');
    const old = byPhone(p) || users.get(p);
    if (old && !errs.length && old.name === name && old.lastName === lastName) // a re-sent request
      return { result: 1, token: newToken(old), userName: old.userName };
    if (old) errs.push('این شماره قبلا ثبت شده است');
    if (errs.length) return { result: 0, message: errs };
    const u = addUser({ userName: p, phoneNumber: p, name, lastName });
    return { result: 1, token: newToken(u), userName: u.userName };
  },

  register(b) {
    const f = { name: str(b.name), lastName: str(b.lastName), userName: str(b.userName),
      email: str(b.email).toLowerCase(), phoneNumber: str(b.phoneNumber), bankAccountNumber: digits(b.bankAccountNumber),
      state: parseInt(b.state) || 0, city: parseInt(b.city) || 0, sex: str(b.sex), age: parseInt(b.age) || 0,
      presenterUserName: str(b.presenterUserName) };
    const pw = str(b.password), old = users.get(f.userName);
    if (old && old.pw === hash(pw, old.salt) && old.email === f.email) return { result: 1, token: newToken(old) };
    const errs = [], st = STATES[f.state - 1];
    if (f.name.length < 2) errs.push('نام باید حداقل ۲ حرف باشد');
    if (f.lastName.length < 2) errs.push('نام خانوادگی باید حداقل ۲ حرف باشد');
    if (f.userName.length < 4) errs.push('نام کاربری باید حداقل ۴ حرف باشد');
    else if (old) errs.push('این نام کاربری قبلا ثبت شده است');
    if (pw.length < 6) errs.push('رمز ورود باید حداقل ۶ حرف باشد');
    if (pw !== str(b.confirmPassword)) errs.push('تکرار رمز ورود یکسان نیست');
    if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(f.email)) errs.push('ایمیل معتبر نیست');
    else if (byEmail(f.email)) errs.push('این ایمیل قبلا ثبت شده است');
    if (!/^09\d{9}$/.test(f.phoneNumber)) errs.push('شماره موبایل معتبر نیست');
    else if (byPhone(f.phoneNumber)) errs.push('این شماره موبایل قبلا ثبت شده است');
    if (f.bankAccountNumber && !/^\d{16}$/.test(f.bankAccountNumber)) errs.push('شماره کارت باید ۱۶ رقم باشد');
    if (!st) errs.push('استان انتخاب نشده است');
    else if (f.city < 1 || f.city > st[1].length) errs.push('شهر انتخاب نشده است');
    if (f.sex !== 'MAN' && f.sex !== 'WOMAN') errs.push('جنسیت انتخاب نشده است');
    if (f.age < 10) errs.push('سن باید حداقل ۱۰ سال باشد');
    if (f.presenterUserName && !users.has(f.presenterUserName)) errs.push('معرف پیدا نشد');
    if (errs.length) return { result: 0, message: errs };
    const u = addUser(f);
    u.pw = hash(pw, u.salt);
    return { result: 1, token: newToken(u) };
  },

  requestStatesList: () => Object.fromEntries(STATES.map((s, i) => [String(i + 1), s[0]])),

  requestCitiesList(b) {
    const st = STATES[(parseInt(b.state) || 0) - 1];
    return st ? Object.fromEntries(st[1].map((c, i) => [String(i + 1), c])) : {};
  },

  requestConfirmationCodeForResetPassword(b) {
    const e = str(b.email).toLowerCase();
    if (!byEmail(e)) return { result: 0, message: 'کاربری با این ایمیل پیدا نشد' };
    let c = resetCodes.get(e);
    if (!c || c.exp < now()) resetCodes.set(e, (c = { code: newCode(), exp: now() + 30 * 6e4 }));
    console.log(`EMAIL to ${e}: ${c.code}`);
    return { result: 1 };
  },

  requestResetPassword(b) {
    const e = str(b.email).toLowerCase(), c = resetCodes.get(e), u = byEmail(e), pw = str(b.password);
    if (!u || !c || c.code !== str(b.code) || c.exp < now()) return { result: 0, message: 'کد تایید صحیح نیست' };
    if (pw.length < 6 || pw !== str(b.confirmPassword)) return { result: 0, message: 'رمز ورود باید حداقل ۶ حرف و با تکرار آن یکسان باشد' };
    u.pw = hash(pw, u.salt);
    resetCodes.delete(e);
    return { result: 1, message: 'رمز ورود تغییر کرد' };
  },

  // ---- main screen
  requestToNightMarathon(b) {
    const t = now(), { cur, next } = sched(t), u = auth(b);
    if (base === null) return { result: 6 };
    if (cur) {
      const w = u && cur.winners.find(x => x.userName === u.userName);
      if (w) return { result: 7, award: w.award, myRank: w.rank };
      const s = u && cur.sessions.get(u.userName), g = s && grp(s.group);
      if (s && s.served) return { result: 5, group_id: g.id, image: g.image, title: g.title, countOfQuestions: s.served };
      return { result: 4 };
    }
    const sec = Math.max(1, Math.ceil((next - t) / 1000));
    if (sec <= 60) return { result: 1, remainingSeconds: sec };
    return { result: sec <= 900 ? 2 : 3, ...countdown(sec) };
  },

  checkTodayFive(b) {
    const u = user(b);
    if (!u) return mustLogin;
    if (fiveWinners.has(day() + '|' + u.userName)) return { result: 2 };
    if (!fiveOpen()) return { result: 0, message: `پنج تایی هر روز از ساعت ${FIVE_OPEN} تا ${FIVE_CLOSE} باز است` };
    return { result: 1 };
  },

  requestMessagesOfAdmin(b) {
    const u = auth(b), m = u && u.messages.shift();
    return m ? { result: 1, title: m[0], message: m[1] } : { result: 0 };
  },

  requestLastNightMarathonInfo() {
    const { last } = sched(), w = last ? last.winners : [];
    return {
      marathonUsers: w.map(x => ({ record: x.record, name: x.name, lastName: x.lastName, remainDiamonds: x.remainDiamonds })),
      awardAmount: POOL, numOfWinners: CAP, championAward: prize(1),
      firstPersonAward: prize(1), secondPersonAward: prize(2), thirdPersonAward: prize(3),
      numOfPastMarathonWinners: w.length, awardAmountOfPastMarathon: w.reduce((a, x) => a + x.award, 0),
    };
  },

  // ---- profile, payouts and history
  requestUserProfileInfo(b) {
    const u = user(b);
    if (!u) return { result: 0, message: 'کاربر پیدا نشد' };
    if (!auth(b)) return { result: 2 };
    const { phoneNumber, balance, bankAccountNumber, correctAnswers, wrongAnswers, lastRank, numberOfWins } = u;
    return { result: 1, info: { phoneNumber, balance, bankAccountNumber, correctAnswers, wrongAnswers, lastRank, numberOfWins } };
  },

  changeBankAccountNumber(b) {
    const u = auth(b), acc = digits(b.bankAccountNumber);
    if (!u) return mustLogin;
    if (!/^\d{16}$/.test(acc)) return { result: 0, message: 'شماره کارت باید ۱۶ رقم باشد' };
    u.bankAccountNumber = acc;
    return { result: 1, message: 'شماره کارت شما ثبت شد' };
  },

  requestingDepositToAccount(b) {
    const u = auth(b), t = now();
    if (!u) return mustLogin;
    const done = p => ({ result: 1, message: `مبلغ ${p.amount} تومان حداکثر تا ۴۸ ساعت به کارت ${p.bankAccountNumber} واریز می شود` });
    if (u.payout && u.balance === 0 && t - u.payout.time < 12e4) return done(u.payout); // a re-sent request
    if (!u.bankAccountNumber) return { result: 0, message: 'ابتدا شماره کارت خود را ثبت کنید' };
    if (u.balance < 5000) return { result: 0, message: 'برای برداشت، موجودی باید حداقل ۵۰۰۰ تومان باشد' };
    payouts.push((u.payout = { userName: u.userName, amount: u.balance, bankAccountNumber: u.bankAccountNumber, time: t }));
    u.balance = 0;
    return done(u.payout);
  },

  requestListOfUserMarathons(b) {
    const u = user(b);
    if (!u) return { result: 0, message: 'کاربر پیدا نشد' };
    const list = [...marathons.values()].sort((x, y) => y.start - x.start).filter(m => m.sessions.has(u.userName)).map(m => {
      const s = m.sessions.get(u.userName), w = m.winners.find(x => x.userName === u.userName);
      return { numOfWinners: m.winners.length, awardAmount: w ? w.award : 0, marathonDay: dateLabel(m.start),
        record: w ? w.record : `${s.progress} سوال`, remainDiamonds: w ? w.remainDiamonds : s.left,
        rank: w ? w.rank : rankOf(m, u.userName, s.progress, s.at) };
    });
    return { result: 1, marathonUsers: list };
  },

  // ---- groups and the five
  requestSpecialities: () => ({
    result: GROUPS.map(({ id, title, image }) => ({ id, title, image })),
    groupStatus: GROUPS.map(g => ({ id: g.id, status: g.op ? 1 : 0 })),
  }),

  requestQuestionMakerInfoFromGroupId(b) {
    const g = grp(b.group_id);
    if (!g || !g.op) return { result: 0 };
    return { result: 1, info: { image: g.image, name: g.maker[0], lastName: g.maker[1] }, fiveAward: 50000 };
  },

  requestQuestionForFive(b) {
    const u = user(b), g = grp(b.group_id), n = parseInt(b.questionCounter) || 0;
    if (!u || !g || !g.op || !fiveOpen() || n < 0 || n >= FIVE_Q) return { result: 0 };
    let r = fiveRuns.get(u.userName);
    if (n === 0 || !r || r.group !== g.id) // questionCounter 0 starts a new run
      fiveRuns.set(u.userName, (r = { group: g.id, start: now(), served: 0, no: r ? r.no + 1 : 1 }));
    r.served = n + 1;
    return { result: 1, question: question(g.id * 1e6 + 500000 + ((r.no * FIVE_Q + n) % 500000)) };
  },

  saveFiveWinner(b) {
    const u = user(b), r = u && fiveRuns.get(u.userName), key = day() + '|' + (u && u.userName);
    if (u && fiveWinners.has(key)) return { result: 1 };
    if (!r || r.served < FIVE_Q || now() - r.start > (FIVE_SECONDS + 30) * 1000) return { result: 0 };
    fiveWinners.add(key);
    u.messages.push(['پنج تایی', 'تبریک! شما برنده پنج تایی امروز شدید.']);
    return { result: 1 };
  },

  // ---- the marathon
  checkUserStartedToNightMarathon(b) {
    const u = user(b), { cur } = sched(), g = grp(b.group_id);
    const none = { result: 0, marathon_id: cur ? cur.id : 0, questionCounter: 0 };
    if (!u || !cur) return none;
    let s = cur.sessions.get(u.userName);
    if (s && s.served) return { result: 5, marathon_id: cur.id, questionCounter: s.served };
    if (!s) {
      if (!g || !g.op) return none;
      cur.sessions.set(u.userName, (s = { userName: u.userName, group: g.id, served: 0, qid: 0, progress: 0, at: now(), left: diamonds(u) }));
    }
    return { result: 1, marathon_id: cur.id, questionCounter: 0 };
  },

  requestMarathonTimeAndNumOfWinners() {
    const { cur } = sched();
    return { time: cur ? Math.ceil((cur.end - now()) / 15000) : 0, numOfWinners: CAP, numOfToNightWinner: cur ? cur.winners.length : 0 };
  },

  requestQuestionForMarathon(b) {
    const u = user(b), { cur } = sched(), t = now(), s = u && cur && cur.sessions.get(u.userName);
    if (!s) return { result: 3 }; // no marathon running, or no session (checkUserStartedToNightMarathon makes it)
    if (s.progress >= NQ || cur.winners.some(w => w.userName === u.userName)) return { result: 7 };
    // Judge the previous question only when this is a NEW request about the session's current one;
    // anything else (PAST, or a re-sent request) gets the current question again, free.
    if (+b.questionStatus === 1 && s.qid && parseInt(b.lastQuestion_id) === s.qid) {
      if (parseInt(b.answer) === question(s.qid).correctItem) u.correctAnswers++;
      else { // a skip paid with diamonds: 1 up to question 50, 2 up to 80, then 3
        const cost = s.served <= 50 ? 1 : s.served <= 80 ? 2 : 3;
        if (diamonds(u) < cost) return { result: 0 };
        u.diamonds -= cost;
        u.wrongAnswers++;
      }
      s.progress++; s.at = t; s.qid = 0;
      if (s.progress >= NQ) return { result: 7 };
    }
    if (!s.qid) { s.served++; s.qid = s.group * 1e6 + (cur.id % 10000) * 100 + s.served; }
    s.left = diamonds(u);
    u.lastRank = rankOf(cur, u.userName, s.progress, s.at);
    return { result: 1, question: question(s.qid), numOfDiamonds: s.left,
      rank: { userRank: u.lastRank, userRankAfterAnswerThisQuestion: rankOf(cur, u.userName, s.progress + 1, t) } };
  },

  saveMarathonWinner(b) {
    const u = user(b), { cur, last } = sched(), t = now();
    const m = u && [cur, last].find(x => x && x.sessions.has(u.userName));
    if (!m) return { award: 0, result: 0, myRank: 0 };
    const old = m.winners.find(w => w.userName === u.userName), s = m.sessions.get(u.userName);
    if (old) return { award: old.award, result: 2, myRank: old.rank }; // asked again: same answer, no ribbon
    if ((s.progress < NQ && s.served < NQ) || m.winners.length >= CAP)
      return { award: 0, result: 0, myRank: rankOf(m, u.userName, s.progress, s.at) };
    if (s.progress < NQ) { s.progress = NQ; s.at = t; s.qid = 0; u.correctAnswers++; } // last answer judged by the app
    const rank = m.winners.length + 1, award = prize(rank);
    m.winners.push({ userName: u.userName, name: u.name, lastName: u.lastName, record: hms(t), remainDiamonds: diamonds(u), award, rank });
    u.balance += award; u.numberOfWins++; u.lastRank = rank;
    return { award, result: 1, myRank: rank };
  },

  sendWrongQuestionReport(b) {
    const q = parseInt(b.question_id) || 0, key = str(b.userName) + '|' + q;
    if (!q) return { result: 0, message: 'سوالی برای گزارش وجود ندارد' };
    if (reports.has(key)) return { result: 0, message: 'این سوال را قبلا گزارش کرده اید' };
    reports.add(key);
    return { result: 1, message: 'گزارش شما ثبت شد، با تشکر' };
  },

  // ---- the check-point game
  requestQuestionForCheckPoint(b) {
    const level = Math.max(1, LADDER.indexOf(parseInt(b.questionPrice)) + 1);
    return { result: 1, question: makeQ(crypto.randomInt(1e6), '+-×'[level % 3], level * 10 + 9) };
  },

  saveHesab(b) {
    const u = user(b), amount = parseInt(b.Amount) || 0, acc = digits(b.bankAccountNumber), key = day() + '|' + (u && u.userName);
    if (!u) return mustLogin;
    if (claims.some(c => c.key === key && c.amount === amount && c.bankAccountNumber === acc)) return { result: 1 }; // re-sent
    if (amount <= 0 || !/^\d{16}$/.test(acc)) return { result: 0, message: 'شماره کارت یا مبلغ معتبر نیست' };
    claims.push({ key, userName: u.userName, amount, bankAccountNumber: acc, time: now() });
    cpWinners.add(key);
    return { result: 1 };
  },

  saveCheckPointWinner(b) {
    const u = user(b);
    if (!u) return mustLogin;
    cpWinners.add(day() + '|' + u.userName);
    return { result: 1 };
  },

  requestMarathonNotification() {
    const { cur, next } = sched();
    if (base === null) return { result: 0, message: '', title: '' };
    return { result: 1, title: 'ماراتن امشب', message: `ماراتن امشب ساعت ${hhmm(cur ? cur.start : next)} شروع می شود، آماده باشید!` };
  },

  // not in the app's first code: credits bought diamonds (the purchase itself is the billing stand-in's)
  buyDiamonds(b) {
    const u = auth(b), c = Number(b.count);
    if (!u) return mustLogin;
    if (!Number.isInteger(c) || c < 1 || c > 50) return { result: 0, message: 'تعداد الماس باید بین ۱ تا ۵۰ باشد' };
    u.diamonds = diamonds(u) + c;
    return { result: 1, numOfDiamonds: u.diamonds };
  },
};

// ---- a small solid-colour PNG for images/groups/<image>
const CRC = Array.from({ length: 256 }, (_, n) => { for (let k = 0; k < 8; k++) n = n & 1 ? 0xEDB88320 ^ (n >>> 1) : n >>> 1; return n >>> 0; });
const crc32 = buf => { let c = ~0; for (const x of buf) c = CRC[(c ^ x) & 255] ^ (c >>> 8); return ~c >>> 0; };
function chunk(type, data) {
  const out = Buffer.alloc(data.length + 12), td = Buffer.concat([Buffer.from(type), data]);
  out.writeUInt32BE(data.length, 0); td.copy(out, 4); out.writeUInt32BE(crc32(td), data.length + 8);
  return out;
}
function png(name, size = 48) {
  const h = crc32(Buffer.from(name)), head = Buffer.alloc(13);
  head.writeUInt32BE(size, 0); head.writeUInt32BE(size, 4); head[8] = 8; head[9] = 2; // 8-bit RGB
  const row = Buffer.from([0, ...Array(size).fill([h & 255, (h >> 8) & 255, (h >> 16) & 255]).flat()]);
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', head),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

// ---- HTTP
function send(res, code, body, type = 'application/json; charset=utf-8') {
  const buf = Buffer.isBuffer(body) ? body : Buffer.from(JSON.stringify(body));
  res.writeHead(code, { 'Content-Type': type, 'Cache-Control': 'no-store', 'Content-Length': buf.length });
  res.end(buf);
}
http.createServer((req, res) => {
  let data = '';
  req.setEncoding('utf8');
  req.on('data', c => (data += c)).on('end', () => {
    const path = req.url.split('?')[0], m = path.match(/^\/api\/User\/(\w+)(?:\/([^/]*))?$/);
    let code = 200, out;
    try {
      let b = {};
      try { b = JSON.parse(data || '{}'); } catch { /* treated as an empty body */ }
      if (!b || typeof b !== 'object' || Array.isArray(b)) b = {};
      if (req.method === 'GET' && m && m[1] === 'checkUserIsWinnerInCheckPoint' && m[2] !== undefined)
        out = { result: cpWinners.has(day() + '|' + decodeURIComponent(m[2])) ? 1 : 0 }; // 0 = may play
      else if (req.method === 'POST' && m && m[2] === undefined && Object.hasOwn(api, m[1])) out = api[m[1]](b);
      else if (req.method === 'GET' && path.startsWith('/images/groups/')) {
        console.log(`GET ${path} 200 png`);
        return send(res, 200, png(path.slice(15)), 'image/png');
      } else [code, out] = [404, { result: 0, message: 'not found' }];
    } catch (e) {
      console.error(e);
      [code, out] = [500, { result: 0, message: 'server error' }];
    }
    console.log(`${req.method} ${path} ${code}${typeof out.result === 'number' ? ' result=' + out.result : ''}`);
    send(res, code, out);
  });
}).listen(PORT, '127.0.0.1', () => console.log(`marathon backend stand-in on http://127.0.0.1:${PORT}/`));
