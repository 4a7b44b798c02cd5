package nl.evsator.app.ui
