// Stand-in for the maker's cloud code on the hosted Parse Server: the functions the app calls,
// and the device token an installation needs before Parse will push to it.

const digits = (phone) => String(phone || '').replace(/[^\d]/g, '');

// "t" when a user has this phone (compared by digits only), else "f".
Parse.Cloud.define('verifyUsersPhone', async (request) => {
  const phone = digits(request.params.phone);
  if (!phone) {
    return 'f';
  }
  const users = await new Parse.Query(Parse.User).exists('phone').limit(10000).find({ useMasterKey: true });
  return users.some((user) => digits(user.get('phone')) === phone) ? 't' : 'f';
});

// The users who have this phone among their emergency contacts, with their name and phone.
Parse.Cloud.define('dorvenorConnections', async (request) => {
  const phone = digits(request.params.phone);
  const contacts = await new Parse.Query('EmergencyContact').include('user').limit(10000)
    .find({ useMasterKey: true });
  const seen = new Set();
  const contact = [];
  for (const c of contacts) {
    const user = c.get('user');
    if (!phone || digits(c.get('phone')) !== phone || !user || seen.has(user.id)) {
      continue;
    }
    seen.add(user.id);
    const name = [user.get('first_name'), user.get('last_name')].filter(Boolean).join(' ');
    contact.push({ user: { name, phone: user.get('phone') } });
  }
  return { contact };
});

// The SDK's installations here have no GCM token; Parse pushes only to installations with one.
Parse.Cloud.beforeSave(Parse.Installation, (request) => {
  const installation = request.object;
  if (!installation.get('deviceToken')) {
    installation.set('deviceToken', `local-${installation.get('installationId')}`);
  }
  if (!installation.get('deviceType')) {
    installation.set('deviceType', 'android');
  }
});

// A trip's duration is stored as "tripLength" (server.js) and handed back to the app as "length".
Parse.Cloud.afterFind('TripAnalytics', (request) => request.objects.map((trip) => {
  if (trip.has('tripLength')) {
    trip.set('length', trip.get('tripLength'));
  }
  return trip;
}));
