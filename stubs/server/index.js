// A local stand-in for the Priravex app's backend: Parse Server on PostgreSQL at http://127.0.0.1:1337/parse,
// with a push adapter that records each push instead of delivering it (GET /pushes), a stand-in for the SMS
// gateway (GET /sms/json, GET /sms/outbox) and a stand-in for the places nearby search (GET /places/json).
const express = require('express');
const fs = require('fs');
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

process.chdir(__dirname); // the files adapter keeps uploads under ./files
const SERVER_URL = 'http://127.0.0.1:1337/parse';
const OUTBOX = path.join(__dirname, 'outbox');
fs.mkdirSync(OUTBOX, { recursive: true });

const pushes = [];
const texts = [];
function record(list, file, entry) {
  list.push(entry);
  fs.appendFileSync(path.join(OUTBOX, file), JSON.stringify(entry) + '\n');
  return entry;
}

// Push: nothing is delivered here; each push is kept with its target installations and its data, so a run
// or test can hand `data` to the app as the broadcast com.parse.push.intent.RECEIVE (extra com.parse.Data).
const pushAdapter = {
  getValidPushTypes: () => ['android', 'ios'],
  send(body, installations) {
    record(pushes, 'push.jsonl', {
      time: new Date().toISOString(),
      installations: installations.map(i => ({
        objectId: i.objectId, installationId: i.installationId, deviceType: i.deviceType,
        uniqueId: i.uniqueId, profileId: i.profileId,
      })),
      data: body.data,
    });
    return Promise.resolve(installations.map(i => ({ transmitted: true, device: { deviceType: i.deviceType, deviceToken: i.deviceToken } })));
  },
};

const parseServer = new ParseServer({
  appId: 'priravex',
  clientKey: 'priravex-client',
  masterKey: 'priravex-master',
  databaseURI: 'postgres://priravex:priravex@127.0.0.1:5432/priravex',
  serverURL: SERVER_URL,
  publicServerURL: SERVER_URL,
  cloud: path.join(__dirname, 'cloud/main.js'),
  allowClientClassCreation: true,
  filesAdapter: new FSFilesAdapter(),
  fileUpload: { enableForPublic: true }, // the app uploads photos and media with no signed-in user
  push: { adapter: pushAdapter },
});

const app = express();

app.get('/pushes', (req, res) => {
  const { profileId, installationId } = req.query;
  res.json(pushes.filter(p => p.installations.some(i =>
    (!profileId || i.profileId === profileId) &&
    (!installationId || i.installationId === installationId || i.objectId === installationId))));
});

// SMS gateway stand-in, "http://127.0.0.1:1337/sms/json": to it cloud sendPin adds the gateway's api_key and
// api_secret (cloud/main.js), from, to and text.
// The '+' of "+<country code>" in `to` arrives as a space, so numbers are kept and matched as digits only.
const digits = s => String(s || '').replace(/\D/g, '');
app.get('/sms/json', (req, res) => {
  const q = req.query;
  const missing = ['api_key', 'api_secret', 'to', 'text'].find(k => !q[k]);
  if (missing) {
    return res.json({ 'message-count': '1', messages: [{ status: '2', 'error-text': 'Missing ' + missing }] });
  }
  const sms = record(texts, 'sms.jsonl', { time: new Date().toISOString(), from: q.from || '', to: digits(q.to), text: q.text });
  res.json({ 'message-count': '1', messages: [{ to: sms.to, 'message-id': String(texts.length), status: '0' }] });
});
app.get('/sms/outbox', (req, res) => {
  res.json(texts.filter(t => !req.query.to || t.to === digits(req.query.to)));
});

// Places nearby search stand-in: the app's places endpoint setting (AttachLocationActivity's RestClient base) is
// "http://127.0.0.1:1337/places", to which retrofit ApiService adds @GET("/json") and the query location=lat,lng,
// radius (metres), key (any), sensor. Answers from places.json, nearest first, within radius of location.
const places = JSON.parse(fs.readFileSync(path.join(__dirname, 'places.json'), 'utf8'));
const ICON = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGMwTpsJAAICATNWh+JUAAAAAElFTkSuQmCC', 'base64');
function metres(lat1, lng1, lat2, lng2) {
  const r = Math.PI / 180;
  const a = Math.sin((lat2 - lat1) * r / 2) ** 2 +
    Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin((lng2 - lng1) * r / 2) ** 2;
  return 2 * 6371000 * Math.asin(Math.sqrt(a));
}
app.get(['/places/icon.png', '/places/staticmap'], (req, res) => res.type('png').send(ICON)); // the map picture: a plain stand-in
app.get('/places/json', (req, res) => {
  const [lat, lng] = String(req.query.location || '').split(',').map(Number);
  const radius = Number(req.query.radius) || 1000;
  if (!Number.isFinite(lat) || !Number.isFinite(lng)) return res.json({ results: [], status: 'INVALID_REQUEST' });
  const results = places
    .map(p => ({ p, d: metres(lat, lng, p.lat, p.lng) }))
    .filter(x => x.d <= radius)
    .sort((a, b) => a.d - b.d)
    .map(({ p }) => ({
      name: p.name, vicinity: p.vicinity, icon: 'http://127.0.0.1:1337/places/icon.png',
      geometry: { location: { lat: p.lat, lng: p.lng } },
    }));
  res.json({ results, status: results.length ? 'OK' : 'ZERO_RESULTS' });
});

// On PostgreSQL a query on a field that no row of its class has yet fails (on MongoDB it finds nothing), so
// the fields the app's models name are made at start (kinds as the models put them).
const S = 'String', N = 'Number', B = 'Boolean', F = 'File', D = 'Date';
const FIELDS = {
  Profile: { name: S, number: S, profile_Photo: F, remove_Account: B, reason_Remove: S, dnd_Off: B, can_Broadcast: B },
  Channel: { Channel_Name: S, Is_Subscribed: B, Following: N, Profile_Photo: F, profileID: S, Channel_Id: S,
    listen_channel_ID: S, Deactivate_Reason: S, is_Verified: B, code: N, IS_ACTIVE: B, IS_PREMIUM: B, Description: S,
    IS_SEARCHABLE: B },
  Channel_Subscription: { Channel_Id: S, profileId: S },
  Channel_Message: { channel_id: S, message_id: S, message: S, is_approved: B, is_declined: B, date_created: D,
    date_updated: D },
  Media: { message_id: S, message: S, type: N, url: F, thumbnail_url: F, lattitude: N, longitude: N, address: S,
    location: S, contact_name: S, contact_no: S },
  Pulse: { channelID: S, messageID: S, profileID: S, packageName: S },
  Pulse_Mood: { channelID: S, messageID: S, profileID: S, mood: B },
  Pulse_Rebroadcast: { channelID: S, messageID: S, profileID: S },
  Authors: { profileID: S, channelID: S, Is_Active: B, Deactivate_Reason: S, is_Admin: B },
  Inbox_Message: { To: S, From: S, InboxType: S, Channel_Name: S, Channel_Id: S },
  Priravex_User: { number: S, name: S, os: S, uniqueId: S, profileId: S },
  _Installation: { profileId: S, uniqueId: S, number: S },
  Number_Pin: { number: S, pin: S, devices: 'Array' }, // cloud code's alone: see MASTER_ONLY
};
const MASTER_ONLY = { Number_Pin: { find: {}, count: {}, get: {}, create: {}, update: {}, delete: {}, addField: {} } };
async function makeFields() {
  const existing = await Parse.Schema.all();
  for (const [cls, fields] of Object.entries(FIELDS)) {
    const have = (existing.find(e => e.className === cls) || {}).fields;
    const schema = new Parse.Schema(cls);
    const missing = Object.entries(fields).filter(([f]) => !have || !have[f]);
    missing.forEach(([f, type]) => schema.addField(f, type));
    if (MASTER_ONLY[cls]) schema.setCLP(MASTER_ONLY[cls]);
    if (!have) await schema.save();
    else if (missing.length) await schema.update();
  }
}

parseServer.start().then(() => {
  app.use('/parse', parseServer.app); // also routes the in-process Parse calls (makeFields, cloud code)
  return makeFields();
}).then(() => {
  app.listen(1337, '127.0.0.1', e => {
    if (e) throw e; // e.g. another server already holds the port
    console.log('Priravex server on ' + SERVER_URL);
  });
}).catch(e => { console.error(e); process.exit(1); });
