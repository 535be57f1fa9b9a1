/*
 * Stand-in for the BUBU Brain memory server, which cannot be had here. BrainService unpacks it
 * from payload.zip and runs it with the machine's Node.js; it serves only what the app calls, from
 * the env BrainService sets: the local admin API on PMAAS_HOST:PMAAS_ADMIN_PORT, guarded by
 * PMAAS_LOCAL_ADMIN_TOKEN (X-Bubu-Local-Admin header or bubu_local_admin cookie), the admin page,
 * product help, the intranet network and CA certificate, tenant export and import under
 * PMAAS_DATA_DIR, and a stop request written to BUBU_ANDROID_STOP_FILE. Once listening it publishes
 * config/runtime.json, and it exits when the process that started it is gone (stdin closes).
 */
'use strict';
const fs = require('fs');
const path = require('path');
const http = require('http');
const { execFileSync } = require('child_process');

const env = process.env;
const token = env.PMAAS_LOCAL_ADMIN_TOKEN || '';
const dataDir = env.PMAAS_DATA_DIR;
const configDir = env.PMAAS_CONFIG_DIR;
const readJson = (file) => JSON.parse(fs.readFileSync(path.join(__dirname, file), 'utf8'));
const manifest = readJson('kernel-manifest.json');
const expectedKernel = readJson('package.json').kernelVersion;
let network = { address: '' };

function kernelStatus() {
  const kernel = { binary: env.BUBU_KERNEL_BINARY, version: manifest.version, port: Number(env.UMEM_PORT) };
  if (manifest.version !== expectedKernel) kernel.error = 'KERNEL_VERSION_MISMATCH';
  else if (!env.UMEM_INTERNAL_TOKEN) kernel.error = 'KERNEL_INTERNAL_AUTH_NOT_ENFORCED';
  return kernel;
}

function authorized(req) {
  if (!token) return false;
  if (req.headers['x-bubu-local-admin'] === token) return true;
  return (req.headers.cookie || '').split(';').some((part) => part.trim() === 'bubu_local_admin=' + token);
}

function writeAtomic(file, text) {
  fs.mkdirSync(path.dirname(file), { recursive: true });
  fs.writeFileSync(file + '.tmp', text);
  fs.renameSync(file + '.tmp', file);
}

function caCertificate() {
  const dir = path.join(dataDir, 'intranet');
  const cert = path.join(dir, 'ca.crt');
  if (!fs.existsSync(cert)) {
    fs.mkdirSync(dir, { recursive: true });
    execFileSync('openssl', ['req', '-x509', '-newkey', 'ec', '-pkeyopt', 'ec_paramgen_curve:P-256', '-nodes',
      '-keyout', path.join(dir, 'ca.key'), '-out', cert, '-days', '3650', '-subj', '/CN=BUBU Brain Intranet CA'],
    { stdio: 'ignore' });
  }
  return fs.readFileSync(cert);
}

function helpPage() {
  const escaped = fs.readFileSync(path.join(__dirname, 'README.txt'), 'utf8')
    .replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
  return '<!doctype html><html><head><meta charset="utf-8"><title>BUBU Brain help</title></head>'
    + '<body><pre>' + escaped + '</pre></body></html>';
}

const tenantFile = (id) => path.join(dataDir, 'tenants', id + '.json');

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (chunk) => chunks.push(chunk));
    req.on('end', () => resolve(Buffer.concat(chunks).toString('utf8')));
    req.on('error', reject);
  });
}

async function route(req) {
  const url = new URL(req.url, 'http://127.0.0.1');
  const route = req.method + ' ' + url.pathname;
  if (!authorized(req)) return [401, 'application/json', { error: 'UNAUTHORIZED' }];
  if (route === 'GET /') {
    return [200, 'text/html; charset=utf-8', fs.readFileSync(path.join(__dirname, 'src/js/lib/admin-panel.html'))];
  }
  if (route === 'GET /admin/health') return [200, 'application/json', { status: 'ok', kernel: kernelStatus() }];
  if (route === 'GET /admin/help/index.html') return [200, 'text/html; charset=utf-8', helpPage()];
  if (route === 'GET /admin/intranet/network') return [200, 'application/json', network];
  if (route === 'PUT /admin/intranet/network') {
    const posted = JSON.parse(await readBody(req));
    network = { address: String(posted.address || '') };
    if (posted.prefixLength !== undefined) network.prefixLength = Number(posted.prefixLength);
    return [200, 'application/json', network];
  }
  if (route === 'GET /admin/intranet/ca.crt') return [200, 'application/x-x509-ca-cert', caCertificate()];
  if (route === 'GET /admin/tenants') {
    const dir = path.join(dataDir, 'tenants');
    const ids = fs.existsSync(dir) ? fs.readdirSync(dir).filter((f) => f.endsWith('.json')).map((f) => f.slice(0, -5)) : [];
    return [200, 'application/json', ids.sort()];
  }
  const tenant = url.pathname.match(/^\/admin\/tenant\/([a-z0-9_]{4,32})\/(export|import)$/);
  if (tenant && req.method === 'GET' && tenant[2] === 'export') {
    if (!fs.existsSync(tenantFile(tenant[1]))) return [404, 'application/json', { error: 'UNKNOWN_TENANT' }];
    return [200, 'application/json', { tenant: tenant[1], records: JSON.parse(fs.readFileSync(tenantFile(tenant[1]), 'utf8')) }];
  }
  if (tenant && req.method === 'POST' && tenant[2] === 'import') {
    const records = JSON.parse(await readBody(req)).records;
    if (!Array.isArray(records)) return [400, 'application/json', { error: 'RECORDS_REQUIRED' }];
    writeAtomic(tenantFile(tenant[1]), JSON.stringify(records));
    return [200, 'application/json', { tenant: tenant[1], imported: records.length }];
  }
  if (route === 'POST /admin/stop') {
    writeAtomic(env.BUBU_ANDROID_STOP_FILE, String(Date.now()));
    return [200, 'application/json', { stopping: true }];
  }
  return [404, 'application/json', { error: 'NOT_FOUND' }];
}

const server = http.createServer((req, res) => {
  route(req).catch((error) => [400, 'application/json', { error: String(error.message) }]).then(([code, type, body]) => {
    const bytes = Buffer.isBuffer(body) || typeof body === 'string' ? body : JSON.stringify(body);
    res.writeHead(code, { 'Content-Type': type, 'Cache-Control': 'no-store' });
    res.end(bytes);
    console.log(new Date().toISOString() + ' ' + req.method + ' ' + req.url.split('?')[0] + ' ' + code);
  });
});

server.listen(Number(env.PMAAS_ADMIN_PORT), env.PMAAS_HOST, () => {
  // Field 22 of /proc/self/stat is the start time that AppFiles.adminPort compares.
  const stat = fs.readFileSync('/proc/self/stat', 'utf8');
  const started = stat.slice(stat.lastIndexOf(')') + 1).trim().split(/\s+/)[19];
  writeAtomic(path.join(configDir, 'runtime.json'),
    JSON.stringify({ pid: process.pid, adminPort: server.address().port, ready: true, started }));
  console.log('BUBU Brain stand-in listening on ' + env.PMAAS_HOST + ':' + server.address().port);
});

// The parent holds the other end of stdin; end of input means it is gone.
process.stdin.on('end', () => process.exit(0));
process.stdin.resume();
