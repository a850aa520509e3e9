// Stand-in for the app's server. Usage: node server.js PORT DATA_FILE (PORT 0 takes a free one).
// On each socket.io connection it emits "home", "floating1" and "floating2" with the data file's
// values, and GET /banners answers with the file's "banners" list (404 when the file has none).
const fs = require('fs');
const http = require('http');

const [port, file] = process.argv.slice(2);
const data = JSON.parse(fs.readFileSync(file, 'utf8'));

const server = http.createServer((req, res) => {
  if (req.method === 'GET' && req.url === '/banners' && data.banners) {
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(data.banners));
  } else {
    res.writeHead(404);
    res.end();
  }
});

require('socket.io')(server).on('connection', (socket) => {
  for (const event of ['home', 'floating1', 'floating2']) {
    if (data[event] !== undefined) socket.emit(event, data[event]);
  }
});

server.listen(Number(port), '127.0.0.1', () => console.log('listening on ' + server.address().port));
