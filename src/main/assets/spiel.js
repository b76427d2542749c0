// Gemeinsam für tv.html und pass.html: Wörter laden, eine Runde austeilen, Spielstand sichern.
var Spiel = {
  // Lädt worte/index.json und jede Kategorie-Datei; fertig(kategorien), ohne Wörter fertig(null).
  laden: function (fertig) {
    fetch('worte/index.json').then(r => {
      if (!r.ok) throw new Error(r.status);
      return r.json();
    }).then(index => Promise.all(index.kategorien.map(k =>
      fetch('worte/' + k.datei).then(r => r.json()).then(d => ({ id: k.id, name: k.name, worte: d.worte })))
    )).then(fertig, () => fertig(null));
  },

  // Ein zufälliges, noch nicht benutztes Wort einer zufälligen Kategorie. Ein zufälliger Spieler
  // ist der Maulwurf: seine Karte ist das Tippwort, alle anderen das Wort. null bei weniger als
  // 3 Spielern oder ohne Wörter; sind alle Wörter gespielt, geht es von vorn los.
  austeilen: function (kategorien, spieler, benutzt, zufall) {
    zufall = zufall || Math.random;
    if (!kategorien || spieler.length < 3) return null;
    const offen = kategorien.map(k => ({ k: k, worte: k.worte.filter(w => benutzt.indexOf(w.id) < 0) }))
      .filter(o => o.worte.length > 0);
    if (!offen.length) {
      if (!benutzt.length) return null;
      benutzt.length = 0;
      return Spiel.austeilen(kategorien, spieler, benutzt, zufall);
    }
    const o = offen[Math.floor(zufall() * offen.length)];
    const w = o.worte[Math.floor(zufall() * o.worte.length)];
    const maulwurf = Math.floor(zufall() * spieler.length);
    benutzt.push(w.id);
    return {
      kategorie: o.k.name, wort: w.w, tipp: w.t, maulwurf: spieler[maulwurf],
      karten: spieler.map((s, i) => i === maulwurf ? w.t : w.w)
    };
  },

  // Spielstand über window.Maulwurf; im Browser ohne App bleibt er nur bis zum Neuladen.
  sichern: function (name, stand) {
    if (window.Maulwurf) Maulwurf.save(name, JSON.stringify(stand));
  },
  holen: function (name) {
    try {
      return JSON.parse(window.Maulwurf && Maulwurf.load(name) || 'null');
    } catch (e) {
      return null;
    }
  }
};

if (typeof module !== 'undefined') module.exports = Spiel;
