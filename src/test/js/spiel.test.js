// Job 5 and 12: dealing in spiel.js. Run by the README's test command: node --test src/test/js/
const test = require('node:test');
const assert = require('node:assert');
const Spiel = require('../../main/assets/spiel.js');

const kategorien = [{ id: 'obst', name: 'Obst', worte: [
  { id: 'obs-001', w: 'Apfel', t: 'Baum' }, { id: 'obs-002', w: 'Banane', t: 'Affe' }] }];

test('one mole gets the tip word, everyone else the word', () => {
  const runde = Spiel.austeilen(kategorien, ['a', 'b', 'c', 'd'], []);
  const wort = kategorien[0].worte.find(w => w.w === runde.wort);
  assert.deepStrictEqual(runde.karten.filter(k => k === wort.t), [wort.t]);
  assert.strictEqual(runde.karten.filter(k => k === wort.w).length, 3);
  assert.strictEqual(runde.karten[['a', 'b', 'c', 'd'].indexOf(runde.maulwurf)], wort.t);
  assert.strictEqual(runde.kategorie, 'Obst');
});

test('a used word is not dealt again until all are played', () => {
  const benutzt = ['obs-001'];
  assert.strictEqual(Spiel.austeilen(kategorien, ['a', 'b', 'c'], benutzt).wort, 'Banane');
  assert.deepStrictEqual(benutzt, ['obs-001', 'obs-002']);
  assert.ok(Spiel.austeilen(kategorien, ['a', 'b', 'c'], benutzt));
  assert.strictEqual(benutzt.length, 1);
});

test('fewer than 3 players or no words: nothing is dealt', () => {
  assert.strictEqual(Spiel.austeilen(kategorien, ['a', 'b'], []), null);
  assert.strictEqual(Spiel.austeilen(null, ['a', 'b', 'c'], []), null);
});
