#!/usr/bin/env python3
"""Builds the language files en, de, ... from en.txt, de.txt, ... (id<TAB>text a line).
Output: int count, int highest id, then per key int id and writeUTF text (big-endian)."""
import os, re, struct, sys

DIR = os.path.dirname(os.path.abspath(__file__))
LANGS = 'en de fr it es pt nl cz pl tr'.split()
sys.path.insert(0, os.path.dirname(DIR))
sys.dont_write_bytecode = True
from packs import FONT_MAP

# the font's characters, and space
CHARS = set(FONT_MAP + ' ')


def fail(msg):
  sys.exit('make.py: ' + msg)


def read(lang):
  texts = {}
  with open(os.path.join(DIR, lang + '.txt'), encoding='utf-8') as f:
    for n, line in enumerate(f.read().splitlines(), 1):
      key, tab, text = line.partition('\t')
      where = '%s.txt:%d' % (lang, n)
      if not key.isdigit() or not tab or int(key) in texts:
        fail(where + ': bad or repeated line')
      # A paragraph may start with hex flags closed by '|'; no other '|' is allowed.
      for par in text.upper().split('^'):
        flags, bar, rest = par.rpartition('|')
        if bar and not re.fullmatch('[0-9A-F]+', flags):
          fail(where + ': bad flags in ' + repr(par))
        bad = set(rest) - CHARS
        if bad:
          fail(where + ': characters outside the font: ' + ''.join(sorted(bad)))
      texts[int(key)] = text
  return texts


def main():
  keys = set(read('en'))
  for lang in LANGS:
    texts = read(lang)
    if set(texts) != keys:
      fail('%s: missing %s, extra %s' % (lang, sorted(keys - set(texts)), sorted(set(texts) - keys)))
    out = struct.pack('>ii', len(texts), max(texts))
    for key in sorted(texts):
      data = texts[key].encode('utf-8')  # modified UTF-8 equals UTF-8 for the allowed characters
      out += struct.pack('>iH', key, len(data)) + data
    with open(os.path.join(DIR, lang), 'wb') as f:
      f.write(out)


main()
