// The app's backend on this machine: the real parse-server (from npm) on PostgreSQL with PostGIS,
// listening on loopback, plus stand-ins for what the hosted server adds on top of it:
// - the maker's cloud code (cloud/main.js),
// - the push sender (the FCM/GCM step): pushAdapter records each push it is asked to send, and
//   GET /test/pushes serves that record, so a test or run can read what left this machine,
// - the Google Maps web API the app calls (/maps/api/...): a nearby search over places.json and a
//   plain placeholder static map.
// The app's own ids are the keys; the master key is the server's own.
const express = require('express');
const fs = require('fs');
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const HOST = '127.0.0.1';
const PORT = Number(process.env.PORT || 1337);
const APP_ID = 'YOUR_PARSE_APPLICATION_ID';
const CLIENT_KEY = 'YOUR_PARSE_CLIENT_KEY';
const MASTER_KEY = process.env.MASTER_KEY || 'local-master-key';
const DATABASE_URI = process.env.DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5432/parse';

const sentPushes = [];

const pushAdapter = {
  getValidPushTypes() {
    return ['android'];
  },
  async send(body, installations) {
    sentPushes.push({
      data: body.data,
      installations: installations.map((i) => ({ objectId: i.objectId, phone: i.phone })),
    });
    return installations.map((i) => ({
      transmitted: true,
      device: { deviceType: i.deviceType, deviceToken: i.deviceToken },
    }));
  },
};

// Great-circle distance in metres.
function distanceMeters(lat1, lng1, lat2, lng2) {
  const rad = Math.PI / 180;
  const h = Math.sin(((lat2 - lat1) * rad) / 2) ** 2
    + Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin(((lng2 - lng1) * rad) / 2) ** 2;
  return 2 * 6371009 * Math.asin(Math.sqrt(h));
}

async function main() {
  const parseServer = new ParseServer({
    databaseURI: DATABASE_URI,
    appId: APP_ID,
    clientKey: CLIENT_KEY,
    masterKey: MASTER_KEY,
    serverURL: `http://${HOST}:${PORT}/parse`,
    publicServerURL: `http://localhost:${PORT}/parse`,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    allowClientClassCreation: true,
    filesAdapter: new FSFilesAdapter(),
    push: { adapter: pushAdapter },
    enableSanitizedErrorResponse: false,
  });
  await parseServer.start();

  const app = express();
  // The hosted server let clients send pushes: here the app's client key stands for the master key.
  app.use('/parse/push', (req, res, next) => {
    if (req.get('X-Parse-Client-Key') === CLIENT_KEY) {
      req.headers['x-parse-master-key'] = MASTER_KEY;
    }
    next();
  });
  // The hosted server stored a trip's duration under "length", a field name this parse-server
  // refuses (and mistakes a 0 for a missing object): it is kept as "tripLength" instead, and
  // cloud/main.js hands it back as "length".
  app.use('/parse/classes/TripAnalytics', express.json({ type: () => true }), (req, res, next) => {
    if (req.body && typeof req.body === 'object' && 'length' in req.body) {
      req.body.tripLength = req.body.length;
      delete req.body.length;
    }
    next();
  });
  app.use('/parse', parseServer.app);

  const places = JSON.parse(fs.readFileSync(path.join(__dirname, 'places.json'), 'utf8'));
  app.get('/maps/api/place/nearbysearch/json', (req, res) => {
    const [lat, lng] = String(req.query.location || '').split(',').map(Number);
    const radius = Number(req.query.radius || 0);
    const type = String(req.query.types || '');
    if (!req.query.key || Number.isNaN(lat) || Number.isNaN(lng)) {
      res.json({ results: [], status: 'INVALID_REQUEST' });
      return;
    }
    const results = places
      .filter((p) => p.types.includes(type) && distanceMeters(lat, lng, p.lat, p.lng) <= radius)
      .map((p) => ({ name: p.name, geometry: { location: { lat: p.lat, lng: p.lng } } }));
    res.json({ results, status: results.length ? 'OK' : 'ZERO_RESULTS' });
  });
  app.get('/maps/api/staticmap', (req, res) => {
    res.type('png').sendFile(path.join(__dirname, 'staticmap.png'));
  });
  app.get('/test/pushes', (req, res) => res.json(sentPushes));

  app.listen(PORT, HOST, () => {
    fs.writeFileSync(path.join(__dirname, 'server.pid'), String(process.pid));
    console.log(`Parse Server on http://${HOST}:${PORT}/parse`);
  });
  process.on('SIGTERM', () => process.exit(0));
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
