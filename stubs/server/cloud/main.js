// A local stand-in for the Priravex backend's cloud functions, written from the app's callers: each works on
// the classes and fields the app's models name (Profile, Channel, Channel_Subscription, Channel_Message,
// Pulse, Pulse_Mood, Pulse_Rebroadcast, Authors, Inbox_Message, Priravex_User, _Installation).
const M = { useMasterKey: true };
const query = cls => new Parse.Query(cls);
const profileByNumber = number => query('Profile').equalTo('number', number).first(M);

// The SMS gateway (index.js's route) and its key and secret, held here and not in the app.
const SMS = { url: 'http://127.0.0.1:1337/sms/json', api_key: 'priravex-sms-key', api_secret: 'priravex-sms-secret' };
// Number_Pin, which only the master key reaches (index.js), keeps per number the PIN last sent to it and the
// devices (uniqueId) that gave one back.
const pinRow = number => query('Number_Pin').equalTo('number', number).first(M);

Parse.Cloud.define('sendPin', async ({ params: { number } }) => {
  if (!number) return { code: false };
  const pin = String(require('crypto').randomInt(1000, 10000));
  await (await pinRow(number) || new Parse.Object('Number_Pin')).save({ number, pin }, M);
  const sent = await fetch(SMS.url + '?' + new URLSearchParams({ api_key: SMS.api_key, api_secret: SMS.api_secret,
    from: 'GC-VRFY', to: number, text: 'Priravex PIN: ' + pin + '. Keep it safe.' }));
  return { code: sent.ok && (await sent.json()).messages[0].status === '0' };
});

// True for the PIN last sent to the number (the device is kept then), or, with no authKey given, for a device
// that gave it for the number before (the profile refresh sends none, nor does a change for its old number).
async function checkPin(number, authKey, uniqueId) {
  const row = number && await pinRow(number);
  if (!row) return false;
  if (authKey == null) return !!uniqueId && (row.get('devices') || []).includes(uniqueId);
  if (authKey !== row.get('pin')) return false;
  if (uniqueId) row.addUnique('devices', uniqueId);
  await row.save(null, M);
  return true;
}

// Pushes carry the keys push/PushReceiver reads: {title, alert, type (1 subscribe invite, 2 author invite,
// 3 new message), payload (the channel's objectId)}. Installations the Android SDK saves here have no
// deviceToken (no GCM on this host); parse-server pushes only to installations with one unless the query
// names deviceToken itself, so it does (not equal to "" keeps installations with no token).
async function pushTo(profileIds, data) {
  const where = new Parse.Query(Parse.Installation).containedIn('profileId', profileIds).notEqualTo('deviceToken', '');
  await Parse.Push.send({ where, data }, M);
}

async function invite(p, type, inviteeId) {
  await new Parse.Object('Inbox_Message').save({
    To: inviteeId, From: p.profileId, InboxType: type, Channel_Name: p.channelName, Channel_Id: p.channelId,
  }, M);
}
const pendingInvite = (inviteeId, type, channelId) => query('Inbox_Message').equalTo('To', inviteeId)
  .equalTo('InboxType', type).equalTo('Channel_Id', channelId).first(M);

Parse.Cloud.define('registerPush', async ({ params }) => {
  if (!params.uniqueId) return { success: false };
  const installations = await query(Parse.Installation).equalTo('uniqueId', params.uniqueId).find(M);
  installations.forEach(i => i.set('profileId', params.profileId));
  await Parse.Object.saveAll(installations, M);
  return { success: installations.length > 0 };
});

Parse.Cloud.define('verifyUser', async ({ params: { name, number, os, uniqueId, authKey } }) => {
  if (!name || !number) return { code: false };
  if (!await checkPin(number, authKey, uniqueId)) return { code: false, authKey: false };
  let profile = await profileByNumber(number);
  if (!profile) profile = await new Parse.Object('Profile').save({ name, number, can_Broadcast: true }, M);
  const user = await query('Priravex_User').equalTo('number', number).equalTo('uniqueId', uniqueId).first(M)
    || new Parse.Object('Priravex_User');
  await user.save({ name, number, os, uniqueId, profileId: profile.id }, M);
  return { code: true, profileId: profile.id, can_Broadcast: profile.get('can_Broadcast') === true };
});

Parse.Cloud.define('updateNumber', async ({ params: { oldNumber, newNumber, uniqueId, authKey } }) => {
  const profile = oldNumber && newNumber && await profileByNumber(oldNumber);
  if (!profile || await profileByNumber(newNumber)) return { code: false };
  if (!await checkPin(oldNumber, null, uniqueId) || !await checkPin(newNumber, authKey, uniqueId)) {
    return { code: false, authKey: false };
  }
  await profile.save({ number: newNumber }, M);
  const users = await query('Priravex_User').equalTo('number', oldNumber).find(M);
  users.forEach(u => u.set('number', newNumber));
  await Parse.Object.saveAll(users, M);
  return { code: true };
});

async function changeFollowing(channelId, by) {
  const channel = await query('Channel').get(channelId, M);
  channel.increment('Following', by);
  await channel.save(null, M);
  return channel.get('Following');
}
Parse.Cloud.define('follow', ({ params }) => changeFollowing(params.channelId, 1));
Parse.Cloud.define('unfollow', ({ params }) => changeFollowing(params.channelId, -1));

Parse.Cloud.define('channelSubscription', async ({ params }) => {
  const subs = await query('Channel_Subscription').equalTo('profileId', params.profileId).limit(1000).find(M);
  return query('Channel').containedIn('objectId', subs.map(s => s.get('Channel_Id')))
    .ascending('createdAt').limit(1000).find(M);
});

Parse.Cloud.define('channelSubscribe', async ({ params: p }) => {
  const invitee = await profileByNumber(p.number);
  if (!invitee) return { code: 101, message: p.number + ' is not on Priravex' };
  const following = await query('Channel_Subscription').equalTo('profileId', invitee.id)
    .equalTo('Channel_Id', p.channelId).first(M);
  if (following) return { code: 103, message: p.number + ' already follows ' + p.channelName };
  if (await pendingInvite(invitee.id, 'Invitation_Subs_Channel', p.channelId)) {
    return { code: 104, message: p.number + ' has already been invited to ' + p.channelName };
  }
  await invite(p, 'Invitation_Subs_Channel', invitee.id);
  await pushTo([invitee.id], {
    title: 'Priravex', alert: p.name + ' has invited you to subscribe ' + p.channelName + ' channel',
    type: 1, payload: p.channelId,
  });
  return { code: 100, message: 'Invitation sent to ' + p.number };
});

// mood 1 happy (mood true), 2 sad (mood false), 3 none (the row is removed); answers the row's objectId.
Parse.Cloud.define('updateMood', async ({ params: { messageId, profileId, mood } }) => {
  mood = Number(mood);
  if (![1, 2, 3].includes(mood)) throw new Parse.Error(Parse.Error.INVALID_VALUE, 'mood must be 1, 2 or 3');
  let row = await query('Pulse_Mood').equalTo('messageID', messageId).equalTo('profileID', profileId).first(M);
  if (mood === 3) {
    if (row) await row.destroy(M);
    return '';
  }
  if (!row) {
    const message = await query('Channel_Message').equalTo('message_id', messageId).first(M);
    row = new Parse.Object('Pulse_Mood', { messageID: messageId, profileID: profileId });
    if (message) row.set('channelID', message.get('channel_id'));
  }
  await row.save({ mood: mood === 1 }, M);
  return row.id;
});

const SHARE_APPS = { facebook: 'com.facebook.katana', twitter: 'com.twitter.android',
  google: 'com.google.android.apps.plus', whatsapp: 'com.whatsapp' };
Parse.Cloud.define('pulseCount', async ({ params: { messageId } }) => {
  const moods = await query('Pulse_Mood').equalTo('messageID', messageId).limit(10000).find(M);
  const shares = await query('Pulse').equalTo('messageID', messageId).limit(10000).find(M);
  const rebroadcastCount = await query('Pulse_Rebroadcast').equalTo('messageID', messageId).count(M);
  if (!moods.length && !shares.length && !rebroadcastCount) return { code: 101, message: 'No pulse for this message' };
  const reply = { happyMood: moods.filter(m => m.get('mood')).length, sadMood: moods.filter(m => !m.get('mood')).length,
    facebook: 0, twitter: 0, google: 0, whatsapp: 0, other: 0, rebroadcastCount };
  for (const s of shares) {
    const app = Object.keys(SHARE_APPS).find(k => (s.get('packageName') || '').startsWith(SHARE_APPS[k]));
    reply[app || 'other']++;
  }
  return reply;
});

Parse.Cloud.define('notifyMessage', async ({ params: p }) => {
  const subs = await query('Channel_Subscription').equalTo('Channel_Id', p.channelId).limit(10000).find(M);
  const followers = subs.map(s => s.get('profileId'));
  if (followers.length) {
    await pushTo(followers, { title: p.channelName, alert: p.pushMessage || '', type: 3, payload: p.payload });
  }
  return { followers: followers.length };
});

// An approval notice goes to the inbox like an author invite, so its push is type 2 ("Inbox message").
Parse.Cloud.define('requestApprovalPush', async ({ params: p }) => {
  const channel = await query('Channel').get(p.channelId, M);
  const owner = channel.get('profileID');
  await invite(p, 'Notification_Approval_Content', owner);
  await pushTo([owner], {
    title: 'Priravex', alert: p.fullName + ' has authored content for ' + p.channelName + ' channel, need your approval',
    type: 2, payload: p.channelId,
  });
  return { code: true };
});

Parse.Cloud.define('inboxMessage', async ({ params }) => {
  const rows = await query('Inbox_Message').equalTo('To', params.profileId).descending('createdAt').limit(1000).find(M);
  const channels = await query('Channel').containedIn('objectId', rows.map(r => r.get('Channel_Id'))).limit(1000).find(M);
  const senders = await query('Profile').containedIn('objectId', rows.map(r => r.get('From'))).limit(1000).find(M);
  return rows.filter(r => channels.some(c => c.id === r.get('Channel_Id'))).map(r => {
    const sender = senders.find(s => s.id === r.get('From'));
    return { channel: channels.find(c => c.id === r.get('Channel_Id')), inbox: r,
      name: (sender && (sender.get('name') || sender.get('number'))) || r.get('From') };
  });
});

Parse.Cloud.define('authoredChannels', async ({ params }) => {
  const authors = await query('Authors').equalTo('profileID', params.profileId).limit(1000).find(M);
  const channels = await query('Channel').containedIn('objectId', authors.map(a => a.get('channelID'))).limit(1000).find(M);
  return authors.filter(a => channels.some(c => c.id === a.get('channelID')))
    .map(a => ({ author: a, channel: channels.find(c => c.id === a.get('channelID')) }));
});

Parse.Cloud.define('authorList', async ({ params }) => {
  const authors = await query('Authors').equalTo('channelID', params.channelId).limit(1000).find(M);
  const profiles = await query('Profile').containedIn('objectId', authors.map(a => a.get('profileID'))).limit(1000).find(M);
  return authors.filter(a => profiles.some(p => p.id === a.get('profileID')))
    .map(a => ({ profile: profiles.find(p => p.id === a.get('profileID')), author: a }));
});

Parse.Cloud.define('inviteAuthor', async ({ params: p }) => {
  const invitee = await profileByNumber(p.number);
  if (!invitee) return { code: 101 };
  if (await query('Authors').equalTo('profileID', invitee.id).equalTo('channelID', p.channelId).first(M)) return { code: 105 };
  if (await pendingInvite(invitee.id, 'Invitation_Author_Channel', p.channelId)) return { code: 103 };
  await invite(p, 'Invitation_Author_Channel', invitee.id);
  await pushTo([invitee.id], {
    title: 'Priravex', alert: p.ownerName + ' has invited you to author ' + p.channelName + ' channel',
    type: 2, payload: p.channelId,
  });
  return { code: 102 };
});
