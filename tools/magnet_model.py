#!/usr/bin/env python3
"""Writes src/main/assets/Magnet.mfxl, the bundled magnet model: a locator, a presence gate and a
tap detector, each one linear layer, in the .mfxl container that MagnetModel.parse reads.
Seeded, so that it writes the same file each time. Run from the repository root:
    python3 tools/magnet_model.py
"""
import json
import struct

import numpy as np

OUT = "src/main/assets/Magnet.mfxl"
SEED = 20260801
SAMPLES = 200_000          # magnets drawn for the locator's fit

# The locator's domain: where a magnet held over or beside the magnetometer is, and how strong.
LATERAL_CM = 8.0           # about half a phone's width either way
HEIGHT_CM = (0.5, 4.0)     # from resting on the glass to a few cm above it
STRENGTH = (1e3, 1e5)      # µT·cm³, from a small fridge magnet to a strong neodymium one
FIELD_UT = (3.0, 2000.0)   # what a magnetometer reads above its noise and below its overload
# Centres of the locator's log inputs and outputs: MagnetLocator's own defaults.
LOGB_MID, LOGK_MID, LOGR_MID = np.log(40.0), np.log(10_000.0), np.log(5.0)
LOGVAR_CLAMP = [-10.0, 4.0]

# Presence: the probability rises with the latest field's size.
PRESENCE_LAYOUT = dict(short=64, longN=40, longStep=5, hz=50, window=15, context=0)
ABSENT_UT, PRESENT_UT = 10.0, 30.0   # a field below 10 µT is noise or drift, above 30 µT a magnet
PRESENCE_LOGIT = 3.0                 # ±3 at those sizes: probabilities of about 0.05 and 0.95

# Tap: the newest samples' log-magnitude against the window's median.
TAP_LAYOUT = dict(window=64, hz=50)
TAP_NEWEST = 3             # 60 ms at 50 Hz: a tap is over in a few samples
TAP_RATIO = 2.0            # the field doubled over the median is even odds of a tap
TAP_SLOPE = 8.0            # logit per unit of log ratio: a steady field (ratio 1) stays below 0.01


def dipole(face, k, p):
    """The field at the magnetometer of a dipole k·face·ẑ at p (cm), as MagnetDipole models it."""
    r = np.linalg.norm(p, axis=1, keepdims=True)
    to_sensor = -p / r
    m = np.zeros_like(p)
    m[:, 2] = face
    return (3 * np.sum(m * to_sensor, axis=1, keepdims=True) * to_sensor - m) * (k[:, None] / r ** 3)


def locator_inputs(b, k, face, face_known, strength_known):
    """The seven inputs exactly as MagnetLocator.locate builds them."""
    nb = np.linalg.norm(b, axis=1, keepdims=True)
    f = np.where(face_known[:, None], b * face[:, None], np.where(b[:, 2:3] < 0, -b, b))
    return np.column_stack([
        f / nb,
        (np.log(nb[:, 0]) - LOGB_MID) / 2,
        np.where(strength_known, (np.log(k) - LOGK_MID) / 1.5, 0.0),
        strength_known * 1.0,
        face_known * 1.0,
    ])


def locator(rng):
    n = SAMPLES
    p = np.column_stack([rng.uniform(-LATERAL_CM, LATERAL_CM, (n, 2)), rng.uniform(*HEIGHT_CM, n)])
    k = np.exp(rng.uniform(*np.log(STRENGTH), n))
    face = rng.choice([-1.0, 1.0], n)
    b = dipole(face, k, p)
    nb = np.linalg.norm(b, axis=1)
    keep = (nb >= FIELD_UT[0]) & (nb <= FIELD_UT[1])
    p, k, face, b = p[keep], k[keep], face[keep], b[keep]
    n = len(p)
    face_known, strength_known = rng.random(n) < 0.5, rng.random(n) < 0.5
    x = np.column_stack([locator_inputs(b, k, face, face_known, strength_known), np.ones(n)])
    r = np.linalg.norm(p, axis=1)
    unit, logr = p / r[:, None], np.log(r) - LOGR_MID
    targets = np.column_stack([unit, logr])
    both = face_known & strength_known
    # One linear layer can't switch on a flag, so the fit is made where face and strength are
    # known (as the app runs once the magnet is taught). Without the face the field's bearing is
    # ambiguous, so nothing better is fitted for it; without the strength the distance is off by
    # the mean strength, which the strength flag's weight restores.
    cols = [0, 1, 2, 3, 4, 7]
    w = np.zeros((8, 4))
    w[cols] = np.linalg.lstsq(x[both][:, cols], targets[both], rcond=None)[0]
    unknown = face_known & ~strength_known
    offset = np.mean(logr[unknown] - x[unknown] @ w[:, 3])
    w[7, 3] += offset
    w[5, 3] -= offset
    # The two log-variances: the fit's mean squared bearing error (radians) and ln r error.
    out = x[both] @ w
    d = out[:, :3] / np.linalg.norm(out[:, :3], axis=1, keepdims=True)
    bearing = np.arccos(np.clip(np.sum(d * unit[both], axis=1), -1, 1))
    lv = [np.log(np.mean(bearing ** 2)), np.log(np.mean((out[:, 3] - logr[both]) ** 2))]
    weights = np.zeros((6, 7))
    weights[:4] = w[:7].T
    bias = np.concatenate([w[7], lv])
    header = dict(kind="locator", version=3, logbMid=LOGB_MID, logkMid=LOGK_MID, logrMid=LOGR_MID,
                  logvarClamp=LOGVAR_CLAMP)
    return net(header, weights, bias)


def presence():
    s, long_n = PRESENCE_LAYOUT["short"], PRESENCE_LAYOUT["longN"]
    inputs = s * 3 + long_n + 4
    weights = np.zeros((4, inputs))
    bias = np.zeros(4)
    # Input s*3 + longN + 2 is ln1p(scale / 10) / 6, scale being the latest field's size.
    size = lambda ut: np.log1p(ut / 10) / 6
    slope = 2 * PRESENCE_LOGIT / (size(PRESENT_UT) - size(ABSENT_UT))
    weights[0, s * 3 + long_n + 2] = slope
    bias[0] = -slope * (size(PRESENT_UT) + size(ABSENT_UT)) / 2
    # Offset outputs: the latest sample (inputs (s-1)*3 …, normalised by scale, which the
    # caller multiplies back), so the whole delta counts as the magnet's.
    for axis in range(3):
        weights[1 + axis, (s - 1) * 3 + axis] = 1.0
    return net(dict(kind="presence", **PRESENCE_LAYOUT), weights, bias)


def tap():
    window = TAP_LAYOUT["window"]
    weights = np.zeros((1, window * 4 + 1))
    # Inputs window*3 … window*4-1 are ln(|sample| / median), oldest first.
    weights[0, window * 4 - TAP_NEWEST:window * 4] = TAP_SLOPE / TAP_NEWEST
    bias = np.array([-TAP_SLOPE * np.log(TAP_RATIO)])
    return net(dict(kind="tap", **TAP_LAYOUT), weights, bias)


def container(header, payload=b""):
    """MFXL, the header's length (u32, little-endian), the header JSON, then the payload."""
    text = json.dumps(header, separators=(",", ":")).encode()
    return b"MFXL" + struct.pack("<I", len(text)) + text + payload


def net(header, weights, bias):
    """A one-layer .mfxl: rows of weights (one per output), then biases, as little-endian f16."""
    outputs, inputs = weights.shape
    header = dict(header, layers=[{"in": inputs, "out": outputs}])
    return container(header, weights.astype("<f2").tobytes() + bias.astype("<f2").tobytes())


def main():
    rng = np.random.default_rng(SEED)
    parts = [("locator", locator(rng)), ("presence", presence()), ("tap", tap())]
    index, offset = [], 0
    for name, data in parts:
        index.append(dict(name=name, offset=offset, length=len(data)))
        offset += len(data)
    blob = container(dict(kind="magnet", version="1.0", parts=index), b"".join(d for _, d in parts))
    with open(OUT, "wb") as f:
        f.write(blob)
    print(f"{OUT}: {len(blob)} bytes")


if __name__ == "__main__":
    main()
