/*
 * Stand-ins for the outside servers La Tiendita talks to, all on loopback:
 *  - 127.0.0.1:9000  Firebase Realtime Database stand-in (npm firebase-server, with its REST API:
 *                    GET/PUT/PATCH/DELETE /<path>.json), seeded with the
 *                    universe "principal" and its user Admin / 12345678.
 *  - 127.0.0.1:9199  Firebase Storage stand-in: the two REST calls FireStorage makes (upload with
 *                    ?name=, download with ?alt=media), files kept under STORAGE_DIR.
 *  - 127.0.0.1:8081  Product grid page stand-in loaded by WebProductoGrid (/, /venta, /compra):
 *                    lists the universe's productos with their stock, read from the database
 *                    stand-in, and calls the page's "java" bridge.
 * Settings: UNIVERSE (default "principal"), STORAGE_DIR (default ./storage-data beside this file),
 * SEED=0 to start with an empty database.
 */
'use strict';

const fs = require('fs');
const http = require('http');
const path = require('path');
const FirebaseServer = require('firebase-server');

const HOST = '127.0.0.1';
const UNIVERSE = process.env.UNIVERSE || 'principal';
const STORAGE_DIR = process.env.STORAGE_DIR || path.join(__dirname, 'storage-data');

const FULL_ACCESS = [
  ['Artículos', 'article'], ['Ventas', 'ventas'], ['Compras', 'compras'], ['Módulo de bancos', 'bancos'],
  ['Módulo de configuración', 'settings'], ['Módulo de transferencias', 'transfers'],
  ['Vista de reportes', 'reports'], ['Módulo de gastos', 'gastos'],
].map(([description, path]) => ({ description, path }));

const seed = process.env.SEED === '0' ? null : {
  'environments': { '1': { name: 'principal' } },
  'environments-counter': 1,
  principal: {
    usuarios: { Admin: { admin: true, username: 'Admin', password: '12345678', accessList: FULL_ACCESS } },
  },
};

const database = new FirebaseServer({ port: 9000, address: HOST, rest: true }, `${HOST}:9000`, seed);
database.setAuthSecret('owner');

function send(res, status, type, body) {
  res.writeHead(status, { 'Content-Type': type, 'Access-Control-Allow-Origin': '*' });
  res.end(body);
}

// Storage: POST /v0/b/<bucket>/o?name=<path> uploads, GET /v0/b/<bucket>/o/<encoded path>?alt=media downloads.
http.createServer((req, res) => {
  const url = new URL(req.url, `http://${HOST}`);
  const match = url.pathname.match(/^\/v0\/b\/([^/]+)\/o(?:\/(.+))?$/);
  if (!match) return send(res, 404, 'text/plain', 'not found');
  const bucket = match[1];
  const name = (match[2] ? decodeURIComponent(match[2]) : url.searchParams.get('name') || '').replace(/^\/+/, '');
  const file = path.join(STORAGE_DIR, bucket, path.normalize(name).replace(/^(\.\.[/\\])+/, ''));
  if (!name) return send(res, 400, 'text/plain', 'no name');
  if (req.method === 'POST') {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      fs.mkdirSync(path.dirname(file), { recursive: true });
      fs.writeFileSync(file, Buffer.concat(chunks));
      send(res, 200, 'application/json', JSON.stringify({
        name, bucket, size: String(Buffer.concat(chunks).length),
        contentType: req.headers['content-type'] || 'application/octet-stream', downloadTokens: 'local',
      }));
    });
  } else if (req.method === 'GET' && fs.existsSync(file)) {
    send(res, 200, 'application/octet-stream', fs.readFileSync(file));
  } else {
    send(res, 404, 'application/json', JSON.stringify({ error: { code: 404, message: 'Not Found' } }));
  }
}).listen(9199, HOST);

// Product grid page and its data.
async function articles(universe) {
  const root = ((await database.getValue()) || {})[universe] || {};
  const productos = root.productos || {};
  const inventory = root['article-inventory'] || {};
  const almacenes = root.almacenes || {};
  return Object.keys(productos).map((key) => {
    const p = productos[key];
    const stockOf = inventory[p.articleSourceId || key] || {};
    const stock = Object.keys(almacenes).map((alm) => ({
      almacen: almacenes[alm].name, cantidad: (stockOf[alm] || stockOf[alm.toLowerCase()] || {}).cantidad || 0,
    }));
    return {
      key, codigo: p.codigo || '', description: p.description || '', tipoVenta: p.tipoVenta || '',
      precio: p.precio || 0, category: (p.category || {}).name || '', stock,
    };
  });
}

http.createServer(async (req, res) => {
  const url = new URL(req.url, `http://${HOST}`);
  const universe = url.searchParams.get('u') || UNIVERSE;
  if (url.pathname === '/articles.json') {
    return send(res, 200, 'application/json', JSON.stringify(await articles(universe)));
  }
  if (['/', '/venta', '/compra'].includes(url.pathname)) {
    const page = fs.readFileSync(path.join(__dirname, 'grid.html'), 'utf8').replace('__UNIVERSE__', universe);
    return send(res, 200, 'text/html; charset=utf-8', page);
  }
  send(res, 404, 'text/plain', 'not found');
}).listen(8081, HOST);

console.log(`Database on ${HOST}:9000, storage on ${HOST}:9199, product grid page on ${HOST}:8081 (universe ${UNIVERSE})`);
